/*
 * Copies expense bill rows into a flat report entity (er_expense_detaildata by default) in
 * parallel slices, and subclasses supply the bill type, select list and field map. sync takes a
 * distributed lock for the bill type and refuses to start while the status record says a run is
 * active. It then splits the source into getTask() filters, by id for a full sync or by modifytime
 * for an incremental one, and runs each slice on a worker thread. Each slice pages through the
 * source using its own row counter as the offset, and each page deletes the bills' old report rows
 * and saves the new ones in one transaction. The status record tracks start time, slice count and
 * finished slices, and when the run ends a sync record is written with the row count and any
 * error.
 */
package kd.fi.er.business.task.report;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.time.DateFormatUtils;

public abstract class AbstrackSyncData {

	private static Log logger = LogFactory.getLog(AbstrackSyncData.class);

	/**
	 * 同步表
	 */
	protected static final String ER_EXPENSEDATA_SYNC_TIME = "er_expensedata_sync_time";

	/**
	 * 同步记录表
	 */
	protected static final String ER_EXPENSEDATA_SYNCRECORD = "er_expensedata_syncrecord";

	/**
	 * @param inputBeginDate
	 *            被同步的开始时间（按修改时间），结束时间是当前时间。
	 *            如果是全量同步，那么就传null。
	 */
	public void sync(Date inputBeginDate) {
		logger.info("当前正在同步数据： " + getBillType());
		// The lock key is per bill type, so different subclasses can sync at the same time while
		// two runs for the same bill type exclude each other.
		String lockKey = "fi.er.business.abstracksyncdata." + getBillType();
		// One counter per slice; each counts the rows its slice has read, also serves as that
		// slice's paging offset, and all are summed in the finally block.
		List<RefObject<AtomicInteger>> refObjects = new ArrayList<>(10);
		DLock dLock = DLock.create(lockKey);
		try {
			// Waits up to 30 seconds for the lock; on timeout only an error is logged.
			boolean isLock = dLock.tryLock(30000);
			if (isLock) {
				// Besides the lock, the persisted state "A" written by saveExecStatus(true) blocks
				// a new run while an earlier one is recorded as still running.
				if (!checkSyncStatus()) {
					String message = String.format(
							ResManager.loadKDString("%s当前正在执行同步任务，前稍后再试。", "AbstrackSyncData_3", "fi-er-business", new Object[0]),
							getBillName());
					logger.error(message);
					return;
				}
				// Captured before slicing so the same instant is both the upper bound of
				// incremental slices and the lastsynctime saved for the next run.
				Date syncTime = new Date();
				List<QFilter> list = null;
				if (inputBeginDate == null) {
					// 全量同步
					list = splitTimeWhenAllSync(syncTime);
				} else {
					list = splitTimeWhenUpdatedSync(inputBeginDate, syncTime);
				}
				// Sized to the slice count; each worker counts down once in its finally block, so
				// await returns even if a slice or its progress update fails.
				final CountDownLatch countDownLatch = new CountDownLatch(list.size());
				// Holds only the most recent failure; a later slice error overwrites an earlier
				// one.
				final RefObject<Throwable> ex = new RefObject<>();
				try {
					saveExecStatus(true, syncTime, list.size());
					final AtomicInteger syncedTasks = new AtomicInteger(0);
					// Captured on the calling thread and handed to ThreadService so each worker
					// runs with the caller's request context.
					final RequestContext requestContext = RequestContext.get();
					for (QFilter q : list) {
						final RefObject<AtomicInteger> refObject = new RefObject<>(new AtomicInteger(0));
						refObjects.add(refObject);
						ThreadService.execute(() -> {
							try {
								// The slice filter is ANDed with getQfilter(); a full sync orders
								// pages by createtime and an incremental one by modifytime, so
								// paging offsets follow a fixed order.
								syncData(getBillType(), new QFilter[] { q, getQfilter() }, getLengthPerQuery(),
										inputBeginDate == null ? "createtime" : "modifytime", refObject);
							} catch (Exception e1) {
								logger.error(e1.getMessage(), e1);
								ex.setValue(e1);
							}
							try {
								// Writes how many slices have finished so far into the syncing
								// field of the status record.
								upateSyncing(syncedTasks.incrementAndGet());
							} finally {
								countDownLatch.countDown();
							}
						}, TaskType.ER_REPORT_QUERY, requestContext);
					}
					countDownLatch.await();
				} catch (Exception e) {
					logger.error(e.getMessage());
					ex.setValue(e);
				} finally {
					// Runs even when scheduling or waiting fails, so the status record leaves
					// state "A" and checkSyncStatus does not block the next run.
					saveExecStatus(false, syncTime, list.size());
					// 统计同步数据条数
					long sum = refObjects.stream().mapToLong((e) -> e.getValue().get()).sum();
					logger.info(String.format("本次同步%s数据同步完成了%s条数据", getBillName(), sum));
					// syncrange "1" marks a full sync and "0" an incremental one; the message is
					// null when no failure was recorded.
					saveSyncLog(inputBeginDate == null ? "1" : "0", syncTime, new Date(), sum, ex.getValue());
				}
			} else {
				logger.error(ResManager.loadKDString("尝试获取锁失败。", "AbstrackSyncData_2", "fi-er-business", new Object[0]) + lockKey);
			}
		} catch (Exception e) {
			logger.error("数据同步异常", e);
		} finally {
			dLock.unlock();
		}
	}

	/**
	 * Slices the whole source table by id from its smallest to its largest value, with no time
	 * limit.
	 */
	private List<QFilter> splitTimeWhenAllSync(Date date) {
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(getBillType(),
				"min(id) as min, max(id) as max, count(id) as count", new QFilter[] {});
		return splitById("id", dynamicObject.getLong("min"), dynamicObject.getLong("max"), getTask());
	}

	private List<QFilter> splitTimeWhenUpdatedSync(Date inputBeginDate, Date date) {
		return splitByTime("modifytime", inputBeginDate, date, getTask());
	}

	/**
	 * Splits [begin, end) into n consecutive half-open time ranges of width (end - begin) / n
	 * milliseconds; the integer-division remainder falls into the last range, whose upper bound is
	 * end itself. For example, begin at 0 ms, end at 1005 ms and n = 10 give d = 100 and ranges
	 * [0,100), [100,200) ... [900,1005).
	 */
	protected static List<QFilter> splitByTime(String field, Date begin, Date end, Long n) {
		Long start = begin.getTime();
		long d = (end.getTime() - start) / n;
		List<QFilter> list = new ArrayList<>(n.intValue());
		for (int i = 0; i < n; i++) {
			QFilter q = null;
			if (i > 0 && i < n - 1) {
				q = new QFilter(field, ">=", new Date(start + i * d));
				q.and(field, "<", new Date(start + (i + 1) * d));
			} else if (i == 0) {
				q = new QFilter(field, ">=", begin);
				q.and(field, "<", new Date(start + (i + 1) * d));
			} else if (i == n - 1) {
				q = new QFilter(field, ">=", new Date(start + i * d));
				q.and(field, "<", end);
			}
			list.add(q);
		}
		return list;
	}

	/**
	 * Splits ids from min to max into n ranges of width (max - min) / n; the earlier ranges are
	 * half-open and the last is closed at max, so the largest id is included. For example, min =
	 * 1, max = 25 and n = 10 give d = 2 and ranges [1,3), [3,5) ... [19,25].
	 */
	protected static List<QFilter> splitById(String field, Long min, Long max, Long n) {
		long d = (max - min) / n;
		List<QFilter> list = new ArrayList<>(2);
		for (int i = 0; i < n; i++) {
			QFilter q = null;
			if (i > 0 && i < n - 1) {
				q = new QFilter(field, ">=", min + i * d);
				q.and(field, "<", min + (i + 1) * d);
			} else if (i == 0) {
				q = new QFilter(field, ">=", min);
				q.and(field, "<", min + (i + 1) * d);
			} else if (i == n - 1) {
				q = new QFilter(field, ">=", min + i * d);
				q.and(field, "<=", max);
			}
			list.add(q);
		}
		return list;
	}

	/**
	 * Writes the status record for the bill type, creating it if absent. At start it stores state
	 * "A", the sync time as lastsynctime and the slice count as total, and resets syncing to 0. At
	 * end it sets state "B" and syncing to the slice count.
	 */
	private void saveExecStatus(boolean begin, Date syncTime, Integer tasks) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ER_EXPENSEDATA_SYNC_TIME,
				"billtype, createtime, modifytime, billstatus, lastsynctime,syncing, total",
				new QFilter[] { new QFilter("billtype", "=", getBillType()) });
		if (dynamicObject == null) {
			dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(ER_EXPENSEDATA_SYNC_TIME));
			dynamicObject.set("createtime", new Date());
		}

		if (begin) {
			// 开始
			dynamicObject.set("billtype", getBillType());
			dynamicObject.set("modifytime", new Date());
			dynamicObject.set("lastsynctime", syncTime);
			dynamicObject.set("billstatus", "A");
			dynamicObject.set("total", tasks);
			dynamicObject.set("syncing", 0);
		} else {
			// 结束
			dynamicObject.set("syncing", tasks);
			dynamicObject.set("modifytime", new Date());
			dynamicObject.set("billstatus", "B");
		}
		// A save failure marks the transaction for rollback and reaches the caller as a
		// RuntimeException.
		try (TXHandle txHandle = TX.required()) {
			try {
				SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			} catch (Exception e) {
				txHandle.markRollback();
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Called from worker threads with the shared finished-slice count; it reloads the status
	 * record and overwrites only syncing, relying on saveExecStatus(true) having saved that record
	 * before any worker started.
	 */
	private void upateSyncing(Integer syncing) {
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ER_EXPENSEDATA_SYNC_TIME,
				"billtype, createtime, modifytime, billstatus, lastsynctime, total, syncing",
				new QFilter[] { new QFilter("billtype", "=", getBillType()) });
		dynamicObject.set("syncing", syncing);
		try (TXHandle txHandle = TX.required()) {
			try {
				SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			} catch (Exception e) {
				txHandle.markRollback();
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Appends one history row per run to the sync record table, enabled and in status "A", with
	 * the text from getErrorMsg as its message.
	 */
	private void saveSyncLog(String syncrange, Date begin, Date end, Long count, Throwable ex) {
		DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(ER_EXPENSEDATA_SYNCRECORD));
		dynamicObject.set("billtype", getBillType());
		dynamicObject.set("begintime", begin);
		dynamicObject.set("endtime", end);
		dynamicObject.set("message", getErrorMsg(ex));
		dynamicObject.set("count", count);
		dynamicObject.set("enable", "1");
		dynamicObject.set("status", "A");
		dynamicObject.set("syncrange", syncrange);
		try (TXHandle txHandle = TX.required()) {
			try {
				SaveServiceHelper.save(new DynamicObject[] { dynamicObject });
			} catch (Exception e) {
				txHandle.markRollback();
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns false only when a status record exists for the bill type and is in state "A"; with
	 * no record, no sync has run yet, so starting is allowed.
	 */
	private boolean checkSyncStatus() {
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(ER_EXPENSEDATA_SYNC_TIME, "billstatus",
				new QFilter[] { new QFilter("billtype", "=", getBillType()) });
		if (dynamicObject != null && "A".equals(dynamicObject.get("billstatus"))) {
			return false;
		}
		return true;
	}

	void deleteOldDataByBillIds(List<Long> billIds) {
		deleteOldDataByField(billIds, "fbillid");
	}

	/**
	 * When the target entity's reimbursers property is a multi-base-data property, its child table
	 * rows are deleted first, found through the parent rows' fid, because that subquery needs the
	 * parent rows still present. Both statements use one "?" placeholder per id, so callers pass a
	 * non-empty list.
	 */
	private void deleteOldDataByField(List<Long> ids, String field) {
		try (TXHandle txHandle = TX.required()) {
			try {
				DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType(getTargetEntity());
				String tableName = dynamicObjectType.getAlias();
				String delete = null;
				String params = null;
				if (dynamicObjectType.getProperties().get("reimbursers") instanceof MulBasedataProp) {
					MulBasedataProp prop = (MulBasedataProp) dynamicObjectType.getProperties().get("reimbursers");
					delete = " delete FROM " + prop.getAlias() + "   WHERE fid in ( select fid from " + tableName + " where " + field
							+ " IN (%s) )";
					params = Stream.generate(() -> "?").limit(ids.size()).collect(Collectors.joining(","));
					delete = String.format(delete, params);
					DB.execute(DBRoute.of("fi"), delete, ids.toArray());
				}
				delete = " delete FROM " + tableName + "   WHERE " + field + " IN (%s) ";
				params = Stream.generate(() -> "?").limit(ids.size()).collect(Collectors.joining(","));
				delete = String.format(delete, params);
				DB.execute(DBRoute.of("fi"), delete, ids.toArray());
			} catch (Exception e) {
				txHandle.markRollback();
				throw new RuntimeException(e);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads one page, starting at the number of rows this slice has already read, and saves it. It
	 * recurses while pages come back full, so recursion depth equals the number of pages. The
	 * top-level call returns the first page's DataSet, already closed.
	 */
	protected DataSet syncData(String billType, QFilter[] qFilters, Long length, String orderby, RefObject<AtomicInteger> refObject) {
		return syncData(billType, qFilters, length, orderby, refObject, new HashSet<>());
	}

	/**
	 * The start offset is this slice's row counter, which saveData advances by the rows read, so
	 * each recursive call reads the next page in orderby order; savedBillIds is shared by all
	 * pages of one slice.
	 */
	private DataSet syncData(String billType, QFilter[] qFilters, Long length, String orderby, RefObject<AtomicInteger> refObject,
			Set<Long> savedBillIds) {
		ORM orm = ORM.create();
		DataSet dataSet = orm.queryDataSet(getClass().getName() + "." + billType, billType, getSql(), qFilters,
				orderby, refObject.getValue().get(), length.intValue());
		boolean full;
		try {
			full = saveData(dataSet, refObject, savedBillIds);
		} finally {
			// Closed before recursing, so at most one page's DataSet is open at a time.
			dataSet.close();
		}
		// A page exactly as long as the page size triggers another query; if the data ends on a
		// page boundary, the last call reads an empty page and stops.
		if (full) {
			syncData(billType, qFilters, length, orderby, refObject, savedBillIds);
		}
		return dataSet;
	}

	/**
	 * Builds one target object per row and returns true when the page held getLengthPerQuery()
	 * rows, meaning more may follow.
	 */
	private boolean saveData(DataSet dataSet, RefObject<AtomicInteger> refObject, Set<Long> savedBillIds) {
		DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType(getTargetEntity());
		Iterator<Row> iterator = dataSet.iterator();
		int i = 0;
		List<DynamicObject> list = new ArrayList<DynamicObject>(getLengthPerQuery().intValue());
		while (iterator.hasNext()) {
			Row row = iterator.next();
			DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
			// The entry-level cost company and department are used when the entry's company key is
			// set and non-zero; otherwise the header's are used, and when neither is set both
			// fields stay empty.
			if (row.get("entrycostcompany") != null && ErCommonUtils.getPk(row.get("entrycostcompany")) != 0L) {
				dynamicObject.set("costcompany", ErCommonUtils.getPk(row.get("entrycostcompany")));
				dynamicObject.set("costdept", ErCommonUtils.getPk(row.get("entrycostdept")));
			} else if (row.get("costcompany") != null && ErCommonUtils.getPk(row.get("costcompany")) != 0L) {
				dynamicObject.set("costcompany", ErCommonUtils.getPk(row.get("costcompany")));
				dynamicObject.set("costdept", ErCommonUtils.getPk(row.get("costdept")));
			}
			// Copies each source alias (map key) into the target property named by the map value.
			Map<String, String> fieldMap = getFieldMap();
			for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
				dynamicObject.set(entry.getValue(), row.get(entry.getKey()));
			}
			dateConvertProcessor(row.getDate("bizdate"), dynamicObject);
			dataConvertPostProcessor(row, dynamicObject);
			list.add(dynamicObject);
			i++;
		}
		// Added before saving, so the offset advances even if the save below throws.
		refObject.getValue().addAndGet(i);
		if (list.size() > 0) {
			try (TXHandle txHandle = TX.required()) {
				try {
					// Old rows of bills not yet saved by this slice are deleted and the new ones saved in one
					// transaction, so a failed save also undoes the delete.
					List<Long> billIds = list.stream().map(e -> (Long) e.getLong("billid"))
							.filter(id -> !savedBillIds.contains(id)).distinct().collect(Collectors.toList());
					if (!billIds.isEmpty()) {
						deleteOldDataByBillIds(billIds);
					}
					SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
					// Recorded only after the save, so later pages of the same bill in this slice
					// add rows instead of deleting the ones this slice just saved.
					savedBillIds.addAll(billIds);
				} catch (Exception e) {
					txHandle.markRollback();
					throw new RuntimeException(e);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return i < getLengthPerQuery().intValue() ? false : true;
	}

	/**
	 * Derives year (yyyy), yearmonth (yyyyMM) and quarter, which is the year followed by one
	 * quarter digit, from bizdate; a null date leaves all three unset. August is month index 7, so
	 * the quarter digit is 7 / 3 + 1 = 3 and quarter becomes year × 10 + 3.
	 */
	protected void dateConvertProcessor(Date applyDate, DynamicObject dynamicObject) {
		if (applyDate == null) {
			return;
		}
		String year = DateFormatUtils.format(applyDate, "yyyy");
		dynamicObject.set("year", Integer.valueOf(year));
		dynamicObject.set("yearmonth", Integer.valueOf(DateFormatUtils.format(applyDate, "yyyyMM")));
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(applyDate);
		StringBuilder sb = new StringBuilder(year);
		int quarter = calendar.get(Calendar.MONTH) / 3 + 1;
		sb.append(quarter);
		dynamicObject.set("quarter", Integer.valueOf(sb.toString()));
	}

	/**
	 * Adds one reimbursers entry whose base data id is the applier's primary key.
	 */
	protected void dataConvertPostProcessor(Row row, DynamicObject dynamicObject) {
		DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("reimbursers");
		DynamicObject reimbursers = collection.addNew();
		reimbursers.set("fbasedataid_id", ErCommonUtils.getPk(row.get("applier")));
	}

	protected String getThreadPoolName() {
		return "ErExpenseSyncDetailData";
	}

	/**
	 * Rows per page in each slice; a page this full makes syncData query again.
	 */
	protected Long getLengthPerQuery() {
		return 1000L;
	}

	/**
	 * Number of slices sync splits the source into, which is also the number of worker tasks and
	 * the total stored in the status record.
	 */
	protected Long getTask() {
		return 10L;
	}

	protected Long getThreadNum() {
		return 10L;
	}

	protected String getTargetEntity() {
		return "er_expense_detaildata";
	}

	/**
	 * ANDed with every slice filter so only rows that have an expense entry are read.
	 */
	protected QFilter getQfilter() {
		return QFilter.isNotNull("expenseentryentity.id");
	};

	protected abstract void deleteNotExist();

	protected abstract Map<String, String> getFieldMap();

	protected abstract String getBillType();

	protected abstract String getBillName();

	protected abstract String getSql();

	/**
	 * Returns null when there is no error. Otherwise it returns the text from two characters after
	 * the first colon up to the first "\r\n\tat " of the stack trace, then a blank line and the
	 * full trace; when no such "\r\n\tat " follows, it returns the full trace alone.
	 */
	private String getErrorMsg(Throwable ex) {
		if (ex == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos);
		ex.printStackTrace(pw);
		pw.flush();
		String s = baos.toString();
		int i = s.indexOf(":") + 2;
		int j = s.indexOf("\r\n\tat ");
		return (i > 0 && j > i) ? (s.substring(i, j) + "\r\n\r\n" + s) : s;
	}

}
