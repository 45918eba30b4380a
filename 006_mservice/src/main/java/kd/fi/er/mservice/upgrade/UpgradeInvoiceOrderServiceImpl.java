/*
 * Re-saves each invoice order bill whose invoice date is on or after a fixed cutoff, with its
 * server value trimmed of surrounding whitespace. The id and server of the matching bills are read
 * once and split into chunks of 1000. Each chunk runs as a ThreadService task that loads, updates
 * and saves its bills one by one. The tasks share two atomic counters, for saved bills and failed
 * chunks, and a CountDownLatch on which the caller waits before building the result.
 */
package kd.fi.er.mservice.upgrade;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

public class UpgradeInvoiceOrderServiceImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(UpgradeInvoiceOrderServiceImpl.class);

    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    private final static int BATCH_UPDATE_COUNT = 1000;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        DynamicObjectCollection invoiceorders = null;
        try {
            QFilter qFilter = new QFilter("invoicedate", ">=", simpleDateFormat.parse("2022-01-01"));
            invoiceorders = QueryServiceHelper.query("er_invoiceorderbill", "id,server",
                    new QFilter[]{qFilter});
        } catch (ParseException e) {
            // On a parse failure no query runs, invoiceorders stays null and an empty result is
            // returned.
            logger.info("UpgradeInvoiceOrderServiceImpl 时间格式类型装换错误。");
        }
        if (null == invoiceorders) {
            return result;
        }
        // 已更新的发票订单数
        AtomicLong count = new AtomicLong(0L);
        AtomicLong failedBatches = new AtomicLong(0L);
        CountDownLatch countDownLatch = null;
        if (null != invoiceorders && invoiceorders.size() > 0) {
            try {
                logger.info("UpgradeInvoiceOrderServiceImpl invoiceorders.size():{}", invoiceorders.size());
                // Ceiling of size / 1000: 2500 orders give 3 tasks at offsets 0, 1000 and 2000.
                int times = invoiceorders.size() / BATCH_UPDATE_COUNT + (invoiceorders.size() % BATCH_UPDATE_COUNT == 0 ? 0 : 1);
                countDownLatch = new CountDownLatch(times);
                CountDownLatch finalCountDownLatch = countDownLatch;
                for (int i = 0, j = 0; j < times; i += BATCH_UPDATE_COUNT, j++) {
                    int m = i;
                    DynamicObjectCollection finalInvoiceorders = invoiceorders;
                    ThreadService.execute(() -> {
                        try {
                            // All tasks read the same query result, and skip and limit give each
                            // task its own range.
                            List<DynamicObject> dList = finalInvoiceorders.stream().skip(m)
                                    .limit(BATCH_UPDATE_COUNT).collect(Collectors.toList());
                            for (DynamicObject dynamicObject : dList) {
                                // Each order is loaded as a full bill by id before saving; an id
                                // that loads nothing is skipped and not counted.
                                DynamicObject invoiceorderbill = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "er_invoiceorderbill");
                                if (null == invoiceorderbill) {
                                    continue;
                                }
                                invoiceorderbill.set("server", dynamicObject.getString("server").trim());
                                SaveServiceHelper.save(new DynamicObject[]{invoiceorderbill});
                                // Counted only after a save returns, so the total is bills saved,
                                // not bills read.
                                count.addAndGet(1L);
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            // One exception ends the rest of that chunk and counts as a single
                            // failed chunk; bills saved before it stay saved and counted.
                            failedBatches.incrementAndGet();
                        }
                        // Reached after success or a caught exception, so each task that runs
                        // releases the latch once.
                        finalCountDownLatch.countDown();
                    }, TaskType.ER_TRIP_TASK, RequestContext.get());
                }
            } catch (Exception exception) {
                logger.error(exception.getMessage(), exception);
                // If submitting fails partway, the latch still expects every chunk, so the wait
                // below runs to its limit and success ends up false.
                result.setLog("error " + exception.getMessage());
            }
        }
        boolean res = false;
        try {
            if (countDownLatch != null) {
                // Waits at most one hour.
                res = countDownLatch.await(60 * 60, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            logger.error(e.getMessage(), e);
            result.setLog(result.getLog() + e.getMessage());
        }
        // The count covers bills saved by the time the wait ended, across all tasks.
        result.setLog(result.getLog() + "UpgradeReimburseImpl success : " + count.get());
        // Success requires every batch to finish in time and none of them to fail.
        result.setSuccess((countDownLatch == null || res) && failedBatches.get() == 0);
        return result;
    }

}
