/*
 * Copies attachment details of historical bills from the invoice cloud into t_er_invoiceattachinfo
 * and flags each bill in T_ER_INVATTACHHB as handled. execute counts bills still at fisupgrade
 * '0', disables the schedule when none remain, and otherwise feeds one or more selects to
 * batchHandleBills. That method loads the selected rows, runs each group of ten as a BatchTask on
 * the ER invoice thread pool and waits on a CountDownLatch until all finish. Each BatchTask
 * queries attachments per bill and hands them to insertNewRecords, which writes the attachment
 * rows and then sets the flag to '1' or, for bills without attachments, '2'.
 */
package kd.fi.er.business.invoicecloud.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.common.model.invoice.AttachVo;

/**
 * 将历史单据的发票附件信息从发票云同步到附件信息表，并标记单据的升级状态
 */
public class TInvoiceAttachUpgradeTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(TInvoiceAttachUpgradeTask.class);
    /**
     * Row limit for each paged select in execute and also the flush threshold for buffered records
     * inside a BatchTask.
     */
    private static final int BATCH_SIZE = 2000;
    private static final String ATTACH_INFO_TABLE_NAME = "t_er_invoiceattachinfo";
    /**
     * Nine placeholders, filled from each record array in the order fid, entry id, attachment
     * number, name, original name, type, URL, gather time, remark.
     */
    private static final String INSERT_ATTACH_ENTRY_SQL = "insert into " + ATTACH_INFO_TABLE_NAME + "(fid, fentryid, fattachno, fattachname, foriginalname, fattachtype, fattachurl, fgathertime, fattachremark) values (?, ?, ?, ?, ?, ?, ?, ?, ?);";
    private static final String UPDATE_SQL = "update T_ER_INVATTACHHB set fisupgrade = '1', fupgradetime = ? where fid = ?";
    private static final String UPDATE_NO_ATTACH_SQL = "update T_ER_INVATTACHHB set fisupgrade = '2', fupgradetime = ? where fid = ?";
    /**
     * Flag values: '0' not yet handled, '1' handled with attachments, '2' handled with none; only
     * '0' rows are ever selected.
     */
    private static final String SELECT_SQL = "select fid, fbillno, fcostcompany, fentityname from T_ER_INVATTACHHB where fisupgrade = '0'";
    private static final String COUNT_SQL = "select count(1) as count from T_ER_INVATTACHHB where fisupgrade = '0';";
    private static final String BATCH_SELECT_SQL = "select top %s, %s fid, fbillno, fcostcompany, fentityname from T_ER_INVATTACHHB where fisupgrade = '0'";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // When the Xh invoice cloud is enabled the task does nothing at all, not even logging, and
        // the schedule stays active.
        boolean enableXh = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud();

        if (enableXh) {
            return;
        }

        logger.info("TInvoiceAttachUpgradeTask -> start");
        long startTime = System.nanoTime();

        try {
            // All handling runs inside this result-set callback, so batchHandleBills and its
            // worker threads finish before the count query's callback returns.
            DB.query(DBRoute.of("er"), COUNT_SQL, resultSet -> {
                while (resultSet.next()) {

                    long count = resultSet.getLong("count");

                    logger.info(String.format("TInvoiceAttachUpgradeTask -> history bill total: %d", count));

                    // 记录条数为0, 说明之前的表单已处理完成, 停用调度
                    if (count == 0) {
                        ScheduleManager scheduleManager = ServiceFactory.getService(ScheduleManager.class);
                        scheduleManager.disableSchedule("3BIE3=A/UN90");
                        continue;
                    }

                    // Below the row limit one unpaged select fetches every remaining bill in a
                    // single batchHandleBills call.
                    if (count < BATCH_SIZE) {
                            batchHandleBills(requestContext,SELECT_SQL);
                            continue;
                    }

                    // For example, a count of 4500 gives three paged selects of up to 2000 rows
                    // each, all from offset 0, since handled rows leave the '0' set.
                    for (int i = 0; i < count; i = i + BATCH_SIZE) {
                        // 每次取BATCH_SIZE条记录，分批对历史数据进行处理
                        String select = String.format(BATCH_SELECT_SQL, BATCH_SIZE, 0);
                        // Because each call waits for its workers, bills handled by one pass
                        // already carry flag '1' or '2' before the next select runs.
                        batchHandleBills(requestContext, select);
                    }
                }
                return null;
            });
        } catch (Exception e) {
            // Any failure is logged at info level and swallowed, so execute returns normally;
            // bills still at '0' are selected again on the next run.
            logger.info(e.getMessage(), e);
        }

        long endTime = System.nanoTime();
        logger.info(String.format("TInvoiceAttachUpgradeTask -> end, total cost time : %d", (endTime - startTime)));
    }

    private void batchHandleBills(RequestContext requestContext,String sql) {
        List<Object[]> historyBills = new ArrayList<>(BATCH_SIZE);

        DB.query(DBRoute.of("er"), sql, billResultSet -> {
            while (billResultSet.next()) {
                Long fid = billResultSet.getLong("fid");
                Long costCompanyId = billResultSet.getLong("fcostcompany");
                String entityName = billResultSet.getString("fentityname");
                String billNo = billResultSet.getString("fbillno");
                // Array positions are fid, bill number, entity name, cost company; BatchTask reads
                // them back by these indexes and casts them.
                historyBills.add(new Object[]{fid, billNo, entityName, costCompanyId});
            }
            return null;
        });

        logger.info("TInvoiceAttachUpgradeTask - > historyBill.size : " + historyBills.size());

        long startTime = System.nanoTime();

        int batchSize = 10;
        // Ceiling division: 23 bills give 23 / 10 = 2 plus 1 for the remainder, so three tasks and
        // a latch of three; zero bills give a latch of zero and await returns at once.
        int batchCount = historyBills.size() / batchSize + (historyBills.size() % batchSize == 0 ? 0 : 1);
        CountDownLatch countDownLatch = new CountDownLatch(batchCount);

        for (int i = 0; i < historyBills.size(); i += batchSize) {
            // With i stepping 0, 10, 20, each group takes up to ten rows, matching batchCount
            // exactly so every latch count is consumed.
            List<Object[]> batch = historyBills.stream().skip(i).limit(batchSize).collect(Collectors.toList());
            Runnable runnable = new BatchTask(batch, countDownLatch);
            ThreadService.execute(runnable, TaskType.ER_INVOICE_TASK, requestContext);
        }

        try {
            // Blocks until each BatchTask has counted down; an interrupt is logged and the method
            // returns without waiting for groups still running.
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
        }

        long endTime = System.nanoTime();
        logger.info(String.format("TInvoiceAttachUpgradeTask -> batch cost time : %d", (endTime - startTime)));
    }

    class BatchTask implements Runnable {

        public BatchTask(List batch, CountDownLatch countDownLatch) {
            this.batch = batch;
            this.countDownLatch = countDownLatch;
        }

        private List<Object[]> batch;

        private CountDownLatch countDownLatch;

        @Override
        public void run() {
            try {
                List<Object[]> newRecords = new ArrayList<>(batch.size());
                List<Long> noAttachBillIds = new ArrayList<>(1);

                for (Object[] bill : batch) {
                    Long fid = (Long) bill[0];
                    Long costCompanyId = (Long) bill[3];
                    String entityName = (String) bill[2];
                    String billNo = (String) bill[1];
                    // 调用发票云 查询附件的 api
                    List<AttachVo> attachVoList = APIHelper.queryInvoiceAttach(entityName, fid, billNo, costCompanyId);

                    // A bill with a null or empty attachment list is queued only for flag '2'; no
                    // attachment row is written for it.
                    if (attachVoList == null || attachVoList.size() == 0) {
                        noAttachBillIds.add(fid);
                    } else {
                        for (AttachVo attachVo : attachVoList) {
                            String attachNo = attachVo.getAttachNo();
                            String attachName = attachVo.getAttachName();
                            String foriginal_name = attachVo.getOriginalName();
                            String fattach_type = attachVo.getAttachType();
                            String fattach_url = attachVo.getAttachUrl();
                            Date fcreate_time = attachVo.getGatherTime();
                            // A null remark is stored as an empty string; entry id 0 is a
                            // placeholder that insertNewRecords overwrites with a generated id.
                            String fremark = (attachVo.getRemark() == null ? "" : attachVo.getRemark());

                            logger.info("TInvoiceAttachUpgradeTask -> handleBills billid：" + fid + ", attachNo：" + attachNo);
                            newRecords.add(new Object[] {fid, 0, attachNo, attachName, foriginal_name, fattach_type, fattach_url, fcreate_time, fremark});
                        }
                    }

                    // insertNewRecords clears both lists, so after an early flush the loop keeps
                    // filling the same lists from empty.
                    if (newRecords.size() >= BATCH_SIZE || noAttachBillIds.size() > BATCH_SIZE) {
                        // 达到批量上限时立即写入数据库，避免内存占用过多
                        insertNewRecords(newRecords, noAttachBillIds);
                    }
                }

                if (newRecords.size() > 0 || noAttachBillIds.size() > 0) {
                    insertNewRecords(newRecords, noAttachBillIds);
                }

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            } finally {
                // Counting down in finally keeps batchHandleBills from waiting forever when a
                // group throws.
                countDownLatch.countDown();
            }
        }
    }

    private void insertNewRecords(List<Object[]> newRecords, List<Long> noAttachBillIds) {
        if (newRecords.size() > 0) {
            // 为每条附件记录生成 entryId
            long[] ids = DB.genLongIds(ATTACH_INFO_TABLE_NAME, newRecords.size());
            for (int j = 0; j < ids.length; j++) {
                newRecords.get(j)[1] = ids[j];
            }

            DB.executeBatch(DBRoute.of("er"), INSERT_ATTACH_ENTRY_SQL, newRecords);
        }

        // Flags are set only after the insert, so a failed insert leaves these bills at '0' for a
        // later run; duplicate fids from bills with several attachments collapse in the set.
        Set<Long> billIds = newRecords.stream().map(e -> (Long)e[0]).collect(Collectors.toSet());
        updateUpgradeDate(billIds, false);    // 有附件的表单
        updateUpgradeDate(new HashSet<>(noAttachBillIds), true);   // 无附件的表单

        newRecords.clear();
        noAttachBillIds.clear();
    }

    private void updateUpgradeDate(Set<Long> billIds, boolean noAttach) {
        // An empty set skips the update, so a flush where every bill had attachments, or none did,
        // runs a single update statement.
        if (billIds.size() <= 0) return;

        List<Object[]> data = new ArrayList<>(billIds.size());
        // One timestamp is shared by every bill in the call; each parameter pair is ordered date
        // then fid to match the two placeholders.
        Date date = new Date();
        for (Long fid : billIds) {
            data.add(new Object[] {date, fid});
        }

        DB.executeBatch(DBRoute.of("er"), noAttach ? UPDATE_NO_ATTACH_SQL : UPDATE_SQL, data);
    }

}
