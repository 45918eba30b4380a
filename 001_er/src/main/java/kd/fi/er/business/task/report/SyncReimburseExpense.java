/*
 * Starts and reports background syncing of expense report data for three reimbursement bill types.
 * Each type is handled by its own AbstrackSyncData implementation, held in a shared static map
 * keyed by bill form id. Full and incremental runs submit one ThreadService task per registered
 * implementation. syncAfterOperation resyncs or deletes the rows of specific bills after a bill
 * operation. Progress and pending state are read from er_expensedata_sync_time, whose rows are
 * filtered by the same map keys.
 */
package kd.fi.er.business.task.report;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费控报表同步任务入口
 */
public class SyncReimburseExpense {

    private static Log logger =  LogFactory.getLog(SyncReimburseExpense.class);
    /**
     * Shared by every caller in the JVM; the static block fills it once, and putIfAbsent keeps an
     * existing entry if a key is already present.
     */
    public static Map<String, AbstrackSyncData> billSyncDataMap = new ConcurrentHashMap<>(4);

    static {
        // 按单据标识登记各单据的同步实现
        billSyncDataMap.putIfAbsent("er_dailyreimbursebill", new DailyreimbursebillSyncData());
        billSyncDataMap.putIfAbsent("er_publicreimbursebill", new PublicreimbursebillSyncData());
        billSyncDataMap.putIfAbsent("er_tripreimbursebill", new TripreimbursebillSyncData());
    }
    /**
     * 同步更新数据
     * @param inputBeginDate 同步的起始日期
     */
    public static void syncUpdated(Date inputBeginDate) {
        // Hands the given begin date unchanged to every registered implementation.
        sync(inputBeginDate);
    }
    /**
     * 同步所有数据
     */
    public static void syncAll() {
        // Passes a null begin date, which each implementation receives as is.
        sync(null);
    }

    private static void sync(Date inputBeginDate) {
    	for (Map.Entry<String, AbstrackSyncData> entry : billSyncDataMap.entrySet()) {
    		try {
    			// Each bill type runs as a separate task, so a failure while submitting one is
    			// logged and the loop still submits the rest; errors thrown inside a task are not
    			// caught here.
    			ThreadService.execute(()-> {
    				entry.getValue().sync(inputBeginDate);
    			},  TaskType.ER_REPORT_QUERY, RequestContext.get());
    		} catch (Exception ex1) {
    			logger.error(ex1);
    		}
        }

    }

    /**
     * 单据操作后异步同步费用报表数据
     * @param operate    操作 为 delete 时删除已同步数据, 否则重新同步
     * @param billType   单据标识
     * @param dynamicObjects 单据数据行
     */
    public static void syncAfterOperation(String operate, String billType, DynamicObject[] dynamicObjects) {
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return;
        }
        // Read on the calling thread before the task is submitted, as is the RequestContext.get()
        // argument passed to execute.
        String accountId = RequestContext.get().getAccountId();
        ThreadService.execute(()-> {
            try {
                AbstrackSyncData syncData = billSyncDataMap.get(accountId);
                if (syncData == null) {
                    syncData = billSyncDataMap.get(billType);
                }
                if (syncData == null) {
                    return;
                }
                List<Long> billIds = Arrays.stream(dynamicObjects).map(e -> ErCommonUtils.getPk(e.getPkValue()))
                        .collect(Collectors.toList());
                // A delete only removes the rows already synced for these bills and returns
                // without resyncing them.
                if("delete".equals(operate)) {
                    syncData.deleteOldDataByBillIds(billIds);
                    return ;
                }
                // Any other operation resyncs just these bills by restricting the source query to
                // their primary keys.
                QFilter qFilter = new QFilter("id", "in", billIds.toArray(new Long[0]));
                syncData.syncData(billType, new QFilter[] {qFilter}, 10000L, null, new RefObject<>(new AtomicInteger(0)));
            } catch(Exception e) {
                logger.error(e.getMessage(), e);
            }
        }, TaskType.ER_REPORT_QUERY, RequestContext.get());
    }

    /**
     * 已同步任务百分比
     */
    public static Integer syncedTasksPercent() {
        // Sums the syncing and total counters across the sync-time rows of all registered bill
        // types.
        DynamicObjectCollection collection = QueryServiceHelper.query("er_expensedata_sync_time", "syncing, total",
                new QFilter[]{new QFilter("billtype", "in", billSyncDataMap.keySet())});
        if (collection == null || collection.size() == 0) {
            return 0;
        }
        int syncing = collection.stream().mapToInt(e -> e.getInt("syncing")).sum();
        int total = collection.stream().mapToInt(e -> e.getInt("total")).sum();
        // Equal sums give 100, which also covers both sums being zero.
        if (syncing == total) {
            return 100;
        }
        // The float factor forces floating division; for example syncing 3 and total 4 gives 3 *
        // 1.0 / 4 = 0.75, times 100, truncated to 75.
        float f = 1;
        return (int)((syncing * f / total) * 100);
    }

    /**
     * 是否存在未同步完成的任务
     */
    public static boolean existSyncTask() {
        // Any sync-time row in status A counts as an unfinished task, whatever its bill type.
        QFilter[] qFilters = new QFilter[] {new QFilter("billstatus","=", "A")};
        DynamicObjectCollection  collection = QueryServiceHelper.query("er_expensedata_sync_time", "id", qFilters);
        return collection.size() > 0;
    }
}
