/*
 * Recomputes the fisinvoicemodified flag on three reimbursement bill tables in parallel: a bill
 * gets '1' when its paired entry table has a row with the same fid and finvoiceischange '2',
 * otherwise '0'. One pooled task per table runs the update and returns a success flag with a
 * message. For T_ER_ReimburseBill_a that task first copies missing ids from T_ER_ReimburseBill.
 * The caller waits on a latch sized to the table count, then gathers the futures' messages into
 * the result's log and error info, and any failed table marks the upgrade failed.
 */
package kd.fi.er.mservice.upgrade;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

import org.apache.commons.lang.StringUtils;

/**
 * 是否发票修改历史数据升级：分录中存在已修改发票（finvoiceischange = '2'）的单据标记为 1，否则为 0
 *
 */
public class UpgradeIsInvoiceModifyHistoryData implements IUpgradeService {
    /**
     * 需升级的业务表
     */
    private final String[] tableName = new String[]{ "T_ER_ReimburseBill_a","t_er_dailyreimbursebill","t_er_pubreimbill"};

    /**
     * 对应的单据分录表
     */
    private final String[] entryName = new String[]{"t_er_invoiceinfo","t_er_invoiceinfo","t_er_pubreiminvoiceinfo"};

    private static Log logger = LogFactory.getLog(UpgradeIsInvoiceModifyHistoryData.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult upgradeResult = new UpgradeResult();
        // 差旅报销单扩展表初始化
        String extendTableInitSql = "insert into T_ER_ReimburseBill_a(" +
                "fid) " +
                "select  fid  from T_ER_ReimburseBill " +
                " where fid not in (select fid  from T_ER_ReimburseBill_a); ";

        // Filled with the bill table and then its entry table; e.g. index 2 gives update
        // t_er_pubreimbill ... select distinct fid from t_er_pubreiminvoiceinfo .... The fid != 0
        // condition keeps entry rows with fid 0 out of the match.
        String updateTemplate = "update  %s  set fisinvoicemodified = " +
                " case  when   fid in (select distinct  fid from %s " +
                "where  fid != 0 and finvoiceischange = '2') then '1' else '0' end;";

        // Sized to the number of tables because each task counts down once in its finally block.
        CountDownLatch countDownLatch = new CountDownLatch(tableName.length);

        Future<Tuple<Boolean, String>>[] updateFutures = new Future[tableName.length];

        String successMsgTemplate = "update  %s success cost %s millis";

        String errMsgTemplate = "update  %s error info %s";

        logger.info("开始升级历史数据。");

        for (int i = 0; i < tableName.length; i++) {
            // The loop index is copied into an effectively final local so the lambda can capture
            // it.
            int index = i;
            Future<Tuple<Boolean, String>> updateFuture = ThreadService.submit(() -> {
                try {
                    Instant start = Instant.now();
                    // The extension table needs a row for every bill before the update runs, or
                    // bills without one would get no flag; this insert adds only ids not yet
                    // present.
                    if (StringUtils.equals(tableName[index], "T_ER_ReimburseBill_a")) {
                        // 处理刚添加扩展表的历史数据
                        DB.execute(DBRoute.of("er"), extendTableInitSql);
                    }
                    // 执行修改发票历史数据修改。
                    DB.execute(DBRoute.of("er"), String.format(updateTemplate, tableName[index], entryName[index]));
                    Instant end = Instant.now();
                    return new Tuple<>(true, String.format(successMsgTemplate, tableName[index], Duration.between(start, end).toMillis()));
                } catch (Exception e) {
                    // Failures are returned rather than thrown, so the future completes normally
                    // and the error text, with its full stack trace, reaches the caller through
                    // the tuple.
                    return new Tuple<>(false, String.format(errMsgTemplate, tableName[index], getStackTrace(e)));
                } finally {
                    countDownLatch.countDown();
                }
            }, TaskType.ER_TRIP_TASK, RequestContext.get());

            updateFutures[i] = updateFuture;
        }
        StringBuilder successBuilder = new StringBuilder();
        StringBuilder errBuilder = new StringBuilder();
        try {
            // Once the latch opens, every task body has finished; get() may still wait briefly for
            // its future to complete after the finally block.
            countDownLatch.await();
            for (Future<Tuple<Boolean, String>> updateFuture : updateFutures) {
                Tuple<Boolean, String> result = updateFuture.get();
                // Messages are split by the tuple's flag; e.g. if only the second table fails, the
                // log holds two success lines and the error info holds that table's stack trace.
                if (result.item1) {
                    successBuilder.append(result.item2).append("\n");
                } else {
                    errBuilder.append(result.item2).append("\n");
                }
            }
            if (successBuilder.length() != 0) {
                upgradeResult.setLog(successBuilder.toString());
                logger.info(upgradeResult.getLog());
            }
            if (errBuilder.length() != 0) {
                upgradeResult.setSuccess(false);
                upgradeResult.setErrorInfo(errBuilder.toString());
                logger.error(upgradeResult.getErrorInfo());
            }
        } catch (ExecutionException e) {
            // These paths only log; they leave upgradeResult's success flag as it was.
            logger.error(getStackTrace(e));
        } catch (InterruptedException e) {
            logger.error(getStackTrace(e));
            Thread.currentThread().interrupt();
        }
        logger.info("程序执行完成");
        return upgradeResult;
    }

    /**
     * Renders the full stack trace into a string for logging and for the error messages above.
     */
    private String getStackTrace(final Throwable throwable) {
        final StringWriter stringWriter = new StringWriter();
        try (final PrintWriter printWriter = new PrintWriter(stringWriter)) {
            throwable.printStackTrace(printWriter);
            return stringWriter.toString();
        }
    }
}
