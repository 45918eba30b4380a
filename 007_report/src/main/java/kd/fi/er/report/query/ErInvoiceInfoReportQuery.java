/*
 * Builds an invoice report from several expense bill types, merging them into one DataSet sorted
 * by invoice date and appending a single total row. With the config flag off, queryBatchBy runs
 * one parallel task per bill type to collect and sort every entry id, and the framework splits
 * those ids into batches of 5000. query then loads full rows only for the current batch's ids and
 * adds the total on the last batch. With the flag on, queryBatchBy turns off large-data mode, and
 * query loads every row in parallel and appends the total. Each path first fills the org
 * permission state that getDataSet reads.
 */
package kd.fi.er.report.query;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportBatchQueryInfo;
import kd.bos.entity.report.ReportBatchQueryInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.report.invoice.service.InvoiceDataSetFactory;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取发票数据并汇总
 */
public class ErInvoiceInfoReportQuery extends AbstractReportListDataPlugin {

	private static Log logger = LogFactory.getLog(ErInvoiceInfoReportQuery.class);

	// 单据类型
	protected static List<String> billTypeList = Lists.newArrayList();

	static {
		// Default bill types, used as-is when no custombilltype filter is given; a "<>" filter
		// removes one of them from a copy instead.
		billTypeList.add("er_dailyreimbursebill");
		billTypeList.add("er_tripreimbursebill");
		billTypeList.add("er_invoiceorderbill");
		billTypeList.add("er_publicreimbursebill");
		billTypeList.add("er_checkingpaybill");
		billTypeList.add("er_tripreimburse_cardgrid");
	}

	/**
	 * 存储结构为 app,[org1,org2]
	 */
	private Map<String, Set<Long>> permOrgMap = new HashMap<>();
	/**
	 * Once queryOrgPerm sets this to true, nothing resets it. After that, getDataSet passes null
	 * instead of permOrgMap, so the factory gets no org restriction.
	 */
	private boolean hasAllOrgPerm = false;

	@Override
	@SdkDeprecated
	public DataSet query(ReportQueryParam queryParam, Object arg1) throws Throwable {
		DataSet dataSet = null;
		FilterInfo filterInfo = queryParam.getFilter();
		List<String> selectBillTypes = getSelBillType(filterInfo.getFilterItem("custombilltype"));
		Iterator<String> iterator = selectBillTypes.iterator();
		// Must run before any getDataSet call, because getDataSet reads permOrgMap and
		// hasAllOrgPerm.
		queryOrgPerm(filterInfo);
		long start = System.currentTimeMillis();
		// 如果选择了此配置，走全数据查询，否则走5000条每页的查询
		if (!ErStdConfig.getBoolean("invoicequery.report.smallAmountOfData")) {
			ReportBatchQueryInfo byBatchInfo = (ReportBatchQueryInfo) queryParam.byBatchInfo();
			// Each batch row holds only the invociceentryid selected at the end of queryBatchBy,
			// so column 0 is the entry id used as this batch's filter.
			List<Row> currentBatchRows = byBatchInfo.getCurrentBatchRows();
			List<Long> batchId = new ArrayList<Long>(currentBatchRows.size());
			for (Row currentBatchRow : currentBatchRows) {
				Long id = currentBatchRow.getLong(0);
				batchId.add(id);
			}
			while (iterator.hasNext()) {
				String billtype = iterator.next();
				DataSet billDataSet = getDataSet(billtype, filterInfo, batchId);
				dataSet = unionDataSet(dataSet, billDataSet);
			}
			if (dataSet != null) {
				// The per-bill-type union has no combined order, so the current batch is sorted
				// again with the same keys queryBatchBy used.
				DataSet union = dataSet.orderBy(
						new String[] { "invoiceDate desc", "invociceentryid desc" });
				// For example, with batchCount 3 the last index is 2. The total is built from all
				// selected bill types with a null batch filter, so it covers every batch and not
				// just the current 5000 rows.
				boolean totalLastBatch = byBatchInfo.getBatchCount() - 1 == byBatchInfo.getCurrentBatchIndex();
				if (totalLastBatch) {
					DataSet allDataSet = null;
					for (String allBillType : selectBillTypes) {
						allDataSet = unionDataSet(allDataSet, getDataSet(allBillType, filterInfo, null));
					}
					try (DataSet sumSet = getSumType(allDataSet)) {
						union = union.union(sumSet);
					}
				}
				logger.info(String.format("ErInvoiceInfoReportQuery.query orderBy end: %s",
						System.currentTimeMillis() - start));
				return union;
			}
			// Reached when no bill type is selected, because no DataSet was ever unioned.
			return null;
		}
		// Each bill type is queried in its own task. The filter is serialized to Base64 so every
		// task deserializes its own copy, and the request context is handed to
		// ThreadService.submit with each task.
		List<Future<Tuple<RowMeta, List<Object[]>>>> futureLst = Lists.newArrayListWithExpectedSize(8);
		String filterInfoStr = SerializationUtils.serializeToBase64(filterInfo);
		RequestContext requestContext = RequestContext.get();
		queryOrgPerm(filterInfo);
		while (iterator.hasNext()) {
			String billtype = iterator.next();

			BillTypeTask task = new BillTypeTask(billtype, filterInfoStr, false, null);
			futureLst.add(ThreadService.submit(task, TaskType.ER_REPORT_QUERY, requestContext));
		}
		for (Future<Tuple<RowMeta, List<Object[]>>> future : futureLst) {

			// Blocks until the task finishes; a task's exception comes out of get() and leaves
			// query.
			Tuple<RowMeta, List<Object[]>> tuple = future.get();
			Algo algo = Algo.create(this.getClass().getName());
			// Rows copied in the worker thread are rebuilt here into a local DataSet from the
			// task's RowMeta so they can be unioned.
			DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(tuple.item1);
			for (Object[] row : tuple.item2) {

				dataSetBuilder.append(row);
			}
			DataSet ds = dataSetBuilder.build();
			dataSet = unionDataSet(dataSet, ds);

		}
		logger.info("ErInvoiceInfoReportQuery 主线程 for(Future) 结束");
		if (dataSet != null) {
			try (DataSet sumSet = getSumType(dataSet)) {
				// Only the detail rows are sorted; the total row is unioned after the orderBy.
				DataSet union = dataSet.orderBy(new String[] { "invoiceDate desc" }).union(sumSet);
				logger.info("ErInvoiceInfoReportQuery 主线程 orderBy 结束");
				return union;
			}
		}
		return null;
	}

	@Override
	public DataSet queryBatchBy(ReportQueryParam queryParam) {
		// 如果选择了此配置，走全数据查询，否则走5000条每页的查询
		if (!ErStdConfig.getBoolean("invoicequery.report.smallAmountOfData")) {
			long start = System.currentTimeMillis();
			DataSet dataSet = null;
			FilterInfo filterInfo = queryParam.getFilter();
			List<String> selectBillTypes = getSelBillType(filterInfo.getFilterItem("custombilltype"));
			Iterator<String> iterator = selectBillTypes.iterator();
			queryOrgPerm(filterInfo);
			List<Future<Tuple<RowMeta, List<Object[]>>>> futureLst = Lists.newArrayListWithExpectedSize(8);
			String filterInfoStr = SerializationUtils.serializeToBase64(filterInfo);
			RequestContext requestContext = RequestContext.get();
			while (iterator.hasNext()) {
				String billtype = iterator.next();
				// 查数据不涉及翻页信息 为空
				BillTypeTask task = new BillTypeTask(billtype, filterInfoStr, true, null);
				futureLst.add(ThreadService.submit(task, TaskType.ER_REPORT_QUERY, requestContext));
			}
			// If one task fails, the rest are skipped and the failure propagates out of
			// queryBatchBy.
			try {
				for (Future<Tuple<RowMeta, List<Object[]>>> future : futureLst) {
					Tuple<RowMeta, List<Object[]>> tuple = future.get();
					Algo algo = Algo.create(this.getClass().getName());
					DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(tuple.item1);
					for (Object[] row : tuple.item2) {
						dataSetBuilder.append(row);
					}
					DataSet ds = dataSetBuilder.build();
					dataSet = unionDataSet(dataSet, ds);
				}
			} catch (Exception e) {
				logger.error("ErInvoiceInfoReportQuery.queryBatchBy ", e);
				throw new RuntimeException(e);
			}
			logger.info("ErInvoiceInfoReportQuery for(Future) end");
			if (dataSet != null) {
				// 查出来的数据按发票日期降序
				DataSet dataSetResult = dataSet.orderBy(
						new String[] { "invoiceDate desc", "invociceentryid desc" });
				// 按批次组装数据
				IReportBatchQueryInfo byBatchInfo = queryParam.byBatchInfo();
				// 5000条一批
				byBatchInfo.setCountPerBatch(5000);
				// 不超过十万
				byBatchInfo.setMaxRowCountCached(100000);

				logger.info(String.format("ErInvoiceInfoReportQuery.queryBatchBy get queryBtachBy end cost %s ms",
						System.currentTimeMillis() - start));
				// Only the entry id column is returned, and query reads it back as column 0 of
				// each batch row.
				return dataSetResult.select("invociceentryid");
			}
			return null;
		}
		((ReportBatchQueryInfo) queryParam.byBatchInfo()).setLargeData(false);
		return super.queryBatchBy(queryParam);
	}

	/**
	 * Runs one bill type's query on a worker thread and copies every row into an Object array in
	 * field order. The rows can then outlive the closed DataSet and be rebuilt by the calling
	 * thread with the returned RowMeta.
	 */
	private class BillTypeTask implements Callable<Tuple<RowMeta, List<Object[]>>> {
		private String billtype;
		private String filterInfoStr;
		private List<Long> batchFilter;
		private boolean isGetQueryBatchBy;

		public BillTypeTask(String billtype, String filterInfoStr, boolean isGetQueryBatchBy, List<Long> batchFilter) {
			this.billtype = billtype;
			this.filterInfoStr = filterInfoStr;
			this.batchFilter = batchFilter;
			this.isGetQueryBatchBy = isGetQueryBatchBy;
		}

		@Override
		public Tuple<RowMeta, List<Object[]>> call() {
			FilterInfo filterInfo = (FilterInfo) SerializationUtils.deSerializeFromBase64(filterInfoStr);
			List<Object[]> rowLst = new ArrayList<Object[]>();
			// try-with-resources closes the query DataSet once all its rows are copied.
			try (DataSet dataSet =
					isGetQueryBatchBy ? getDataSet(billtype, filterInfo, batchFilter).select("invoiceDate,invociceentryid")
							: getDataSet(billtype, filterInfo, batchFilter)) {

				RowMeta rowMeta = dataSet.getRowMeta();
				String[] fieldNames = rowMeta.getFieldNames();
				for (Row row : dataSet) {
					// Array positions follow fieldNames, which matches the RowMeta that
					// DataSetBuilder later uses.
					Object[] arr = new Object[fieldNames.length];
					int i = 0;
					for (String fieldName : fieldNames) {
						arr[i]= row.get(fieldName);
						i++;
					}
					rowLst.add(arr);
				}
				return new Tuple<RowMeta, List<Object[]>>(rowMeta, rowLst);
			}
		}
	}

	/**
	 * A blank appId falls back to "em". Permitted orgs are stored per app, and a later call for
	 * the same app replaces the earlier set.
	 */
	private void queryOrgPerm(FilterInfo filterInfo) {
		FilterItemInfo appFilter = filterInfo.getFilterItem("appId");
		String appId = (String) appFilter.getValue();
		appId = StringUtils.isBlank(appId) ? "em" : appId;
		HasPermOrgResult permResult = PermissionServiceHelper.getAllPermOrgs(CommonServiceHelper.getCurrentUserID(), appId,
				"er_invoiceinfo_query", "47150e89000000ac");
		if(permResult.hasAllOrgPerm()) {
			hasAllOrgPerm = true;
		}
		permOrgMap.put(appId, new HashSet<>(permResult.getHasPermOrgs()));

	}

	/**
	 * 合计类型
	 *
	 * @param dataSet
	 * @return
	 */
	private DataSet getSumType(DataSet dataSet) {
		// Grouping works on a copy, so the caller can still sort and return dataSet afterwards.
		DataSet totakDataSet = dataSet.copy();
		// groupBy(null) collapses every row into one row: the sums of the four amount and count
		// columns plus the smallest currency string.
		totakDataSet = totakDataSet.groupBy(null).sum("totalamount").sum("taxamount_invoice").sum("count").sum("offsetamount")
				//汇总行币别用最小字符串
				.min("currency").finish();

		// 设置合计类型的分组字段
		Field[] groupFields = totakDataSet.getRowMeta().getFields();
		Set<String> groupFieldsSet = new HashSet<>();
		// Aliases are upper-cased so the detail column names below can be matched regardless of
		// case.
		Stream.of(groupFields).forEach(record -> groupFieldsSet.add(record.getAlias().toUpperCase()));

		// 合计数据集rowmeta和明细rowmeta需一致
		Field[] reportAllFields = dataSet.getRowMeta().getFields();
		List<String> groupSelectFields = Lists.newArrayListWithExpectedSize(32);
		for (Field field : reportAllFields) {
			String fieldName = field.getAlias().toUpperCase();
			String emptyField = fieldName;
			// Detail columns present in the total row are kept, and the rest become nulls, so the
			// union lines up column by column in detail order. For example, totalamount is kept,
			// invoicetype becomes '999', summarytype becomes integer 1, and any other column
			// becomes null.
			if (!groupFieldsSet.contains(fieldName) && !"currency".equals(fieldName)) {
				emptyField = "null as " + fieldName;
				// 合计行 发票类型设为999
				if ("invoicetype".equalsIgnoreCase(fieldName)) {
					emptyField = "'999' as " + fieldName;
				}
				// 设置合计标识
				if ("summarytype".equalsIgnoreCase(fieldName)) {
					emptyField = String.format("cast(1 as integer) as %s", fieldName);
				}
			}
			groupSelectFields.add(emptyField);
		}
		totakDataSet = totakDataSet.select(groupSelectFields.toArray(new String[groupSelectFields.size()]));
		return totakDataSet;
	}

	/**
	 * A null first argument returns the second unchanged, so union loops can start from null.
	 */
	private DataSet unionDataSet(DataSet dataSet, DataSet unionDataSet) {
		if (dataSet == null) {
			dataSet = unionDataSet;
		} else {
			dataSet = dataSet.union(unionDataSet);
		}
		return dataSet;
	}

	/**
	 * 获取不同单据的dataset
	 *
	 * @param billType
	 * @param filterInfo
	 * @param batchFilter 分页查询时当前批次的id
	 * @return
	 */
	protected DataSet getDataSet(String billType, FilterInfo filterInfo, List<Long> batchFilter) {
		// The factory gets null instead of permOrgMap when the user has all-org permission.
		return InvoiceDataSetFactory.getInstance(billType, hasAllOrgPerm ? null : permOrgMap).getDataSet(filterInfo,
				batchFilter);
	}

	/**
	 * With no filter, the shared default list is returned. A "<>" filter returns a copy without
	 * that value, so excluding er_checkingpaybill leaves five types. A String value becomes a
	 * one-element list, and any other value is cast to a list of bill types.
	 */
	private List<String> getSelBillType(FilterItemInfo filterItem) {
		if (filterItem != null) {
			// 选择类型 过滤掉选择的就行了
			if ("<>".equals(filterItem.getCompareType())) {
				List<String> res = new ArrayList<String>(billTypeList);
				res.remove(filterItem.getValue());
				return res;
			} else {
				if (filterItem.getValue() instanceof String) {
					List<String> retList = Lists.newArrayList();
					retList.add((String) filterItem.getValue());
					return retList;
				} else {
					return (List<String>) filterItem.getValue();
				}
			}
		} else {
			return billTypeList;
		}
	}
}
