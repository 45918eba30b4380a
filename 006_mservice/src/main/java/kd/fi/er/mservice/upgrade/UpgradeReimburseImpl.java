/*
 * Writes travel reimbursement bill numbers back onto the orders those bills reference, both in the
 * order table of the order's own form and on the matching er_allorderbill record. The main method
 * queries qualifying bills with the entry order number and order form id, splits the rows into
 * batches of 1000 and runs each batch on a pooled task. The tasks share the query result, a
 * saved-row counter and a failed-batch counter. The caller waits up to an hour on a latch sized to
 * the batch count and reports the counter. Success holds only when every batch finished in time
 * and none failed.
 */
package kd.fi.er.mservice.upgrade;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Desc 将差旅报销单号回写到关联订单及全量订单
 */
public class UpgradeReimburseImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(UpgradeReimburseImpl.class);

    /**
     * Used only on the calling thread to parse the start date, so the batch tasks never share it.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Only bills in these statuses are processed.
     */
    private static final List<String> BILL_STATUS = Collections.unmodifiableList(
            Lists.newArrayList("B", "C", "E", "F", "G", "I"));

    /**
     * Rows per batch task, and the divisor for the batch count.
     */
    private static final int BATCH_UPDATE_COUNT = 1000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        QFilter qFilter = new QFilter("billstatus", "in", BILL_STATUS);
        try {
            // If parsing fails, the date condition is not added, and bills of any date that meet
            // the other conditions are processed.
            qFilter.and("bizdate", ">=", simpleDateFormat.parse("2022-01-01"));
        } catch (ParseException e) {
            logger.info("UpgradeReimburseImpl 时间格式类型装换错误。");
        }
        // Both conditions are needed to drop rows whose order number is null as well as rows where
        // it is an empty string.
        qFilter.and("tripentry.entryentity.ordernum", "is not null", null);
        qFilter.and("tripentry.entryentity.ordernum", "!=", "");
        // Each returned row carries a bill's billno with one order number and order form id from
        // its nested entry, and the tasks read them by the same dotted names.
        DynamicObjectCollection reimburses = QueryServiceHelper.query("er_tripreimbursebill", "id,billno,"
                + "tripentry.entryentity.ordernum" + "," + "tripentry.entryentity.orderformid",
                new QFilter[]{qFilter});
        AtomicLong count = new AtomicLong(0);
        AtomicLong failedBatches = new AtomicLong(0);
        CountDownLatch countDownLatch = null;
        if (null != reimburses && reimburses.size() > 0) {
            try {
                logger.info("UpgradeReimburseImpl reimburses.size():{}", reimburses.size());
                // Ceiling division: 2500 rows give 2 + 1 = 3 batches at offsets 0, 1000 and 2000,
                // the last with 500 rows, while exactly 2000 rows give 2.
                int times = reimburses.size() / BATCH_UPDATE_COUNT + ((reimburses.size() % BATCH_UPDATE_COUNT) == 0 ? 0 : 1);
                countDownLatch = new CountDownLatch(times);
                // Copied into an effectively final local so the lambdas can capture it while
                // countDownLatch stays reassignable.
                CountDownLatch finalCountDownLatch = countDownLatch;
                // 分页处理
                for (int i = 0, j = 0; j < times; i += BATCH_UPDATE_COUNT, j++) {
                    // The offset is fixed per task before submission; each task streams the shared
                    // collection and skips to its own slice, so slices never overlap.
                    int offset = i;
                    ThreadService.execute(() -> {
                        try {
                            List<DynamicObject> voucherList = reimburses.stream().skip(offset).limit(BATCH_UPDATE_COUNT).
                                    collect(Collectors.toList());
                            for (DynamicObject dynamicObject : voucherList) {
                                String billno = dynamicObject.getString("billno");
                                String ordernum = dynamicObject.getString("tripentry.entryentity.ordernum");
                                String formid = dynamicObject.getString("tripentry.entryentity.orderformid");
                                // 无订单号或关联多个订单单据时不处理
                                if (ordernum == null || ordernum.length() == 0 || formid.indexOf(",") != -1) {
                                    continue;
                                }

                                // The order form's metadata gives the physical table name through
                                // getAlias, so the UPDATE targets whichever order table the row
                                // names.
                                MainEntityType ordermt = EntityMetadataCache.getDataEntityType(formid);

                                // 更新订单的报销单号
                                List<Object[]> orderparams = new ArrayList<>(1);
                                Object[] orderparam = new Object[]{billno, ordernum};
                                orderparams.add(orderparam);
                                // Every row in that order table with this order number receives
                                // the bill number, sent as a single-element batch.
                                DB.executeBatch(DBRoute.of("er"),
                                        "update " + ordermt.getAlias() + " set freimbursenum = ? " +
                                                " where fordernum = ? ", orderparams);

                                // 更新全量订单的报销单号
                                DynamicObject allorder = BusinessDataServiceHelper.loadSingle("er_allorderbill",
                                        "id", new QFilter[]{new QFilter("ordernum", "=", ordernum)});
                                if (null == allorder) {
                                    continue;
                                }
                                DynamicObject saveallorder = BusinessDataServiceHelper.loadSingle(allorder.getPkValue(), "er_allorderbill");
                                if (null == saveallorder) {
                                    continue;
                                }
                                saveallorder.set("reimbursenum", billno);
                                SaveServiceHelper.save(new DynamicObject[]{saveallorder});
                                // count grows only after a save, so rows updated in the order
                                // table but lacking an all-order record are not counted.
                                count.addAndGet(1);
                            }
                        } catch (Exception e) {
                            // One exception ends the rest of this batch and counts the batch as
                            // failed; rows processed before it in the batch are not revisited.
                            logger.error(e.getMessage(), e);
                            failedBatches.incrementAndGet();
                        }
                        // Placed after the catch so the latch drops even when the batch failed.
                        finalCountDownLatch.countDown();
                    }, TaskType.ER_TRIP_TASK, RequestContext.get());
                }
            } catch (Exception exception) {
                logger.error(exception.getMessage(), exception);
                result.setLog("error " + exception.getMessage());
            }
        }
        boolean res = false;
        try {
            // The latch stays null when no bill qualified; then nothing is awaited and the run
            // counts as a success with 0 updates.
            if (countDownLatch != null) {
                // Returns false if the latch has not reached zero after 3600 seconds, which makes
                // the result fail below.
                res = countDownLatch.await(3600, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            result.setLog(result.getLog() + e.getMessage());
        }
        result.setLog(result.getLog() + "UpgradeReimburseImpl success : " + count.get());
        // Success requires every batch to finish in time and none of them to fail.
        result.setSuccess((countDownLatch == null || res) && failedBatches.get() == 0);
        return result;
    }
}
