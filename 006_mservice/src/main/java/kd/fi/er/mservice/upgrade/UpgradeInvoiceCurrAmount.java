package kd.fi.er.mservice.upgrade;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.mservice.util.ExchangeRateUtil;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Description 更新 T_ER_INVOICEINFO 的本位币金额字段FCURRTOTALAMOUNT
 */
public class UpgradeInvoiceCurrAmount {

    private final static Log log = LogFactory.getLog(UpgradeInvoiceCurrAmount.class);
    private final static int BATCH_UPDATE_COUNT = 1000;
    /**
     * Paired by position with invoiceTbl, so index 0 pairs T_ER_ReimburseBill with
     * T_ER_INVOICEINFO and index 3 pairs t_er_checkingpay with t_er_invoiceinfocp; indexes 0 and 1
     * share one invoice table.
     */
    private final String[] entityTbl = new String[]{"T_ER_ReimburseBill","t_er_dailyreimbursebill","t_er_pubreimbill","t_er_checkingpay"};
    private final String[] invoiceTbl = new String[]{"T_ER_INVOICEINFO","T_ER_INVOICEINFO","t_er_pubreiminvoiceinfo","t_er_invoiceinfocp"};
    /**
     * The array lookup sits outside the try, so an index outside 0 to 3 throws to the caller; any
     * exception from updateBill is logged and returned as text instead.
     */
    public String execute(int index) {
        String et = entityTbl[index];
        try{
            return updateBill(et,invoiceTbl[index]);
        }catch (Exception ex){
            log.error("upgrade UpgradeInvoiceCurrAmountImpl "+et,ex);
            return "upgrade UpgradeInvoiceCurrAmountImpl "+et+ex.getMessage();
        }
    }

    private String updateBill(String entityTbl,String invoiceTbl) {
        HashSet<Long> billIds = new HashSet<>();
        // A bill with several matching invoices appears once per invoice in the join; the set
        // keeps each id once.
        DB.query(DBRoute.of("er"),
                "select  b.fid from " + entityTbl + " b inner join " + invoiceTbl + " i on b.fid =i.fid where b.fbillstatus not in('G','I') and (fcurrtotalamount=0 or fcurrtotalamount is null) ",
                resultSet -> {
                    while (resultSet.next()) {
                        billIds.add(resultSet.getLong("fid"));
                    }
                    return null;
                });
        if (billIds.isEmpty()) {
            return ResManager.loadKDString("无差旅报销单", "UpgradeTripReimExpenseFieldImpl_0", "fi-er-mservice", new Object[0]);
        }
        StringBuilder selSb = new StringBuilder("select fid,FBizDate");
        // The checking pay table names its company and currency columns differently, so aliases
        // give every table the same column names for the reader below.
        boolean isNotCheckingPay = !"t_er_checkingpay".equals(entityTbl);
        if(isNotCheckingPay){
            selSb.append(",FCompanyID,FCostCompanyID,FCurrencyID ");
        }else{
            selSb.append(",fcompany FCompanyID,fcurrency FCurrencyID ");
        }
        selSb.append(" from ").append(entityTbl);
        String selectSql = selSb.toString();
        CountDownLatch countDownLatch = null;
        try {
            final String updateSql = String.format(
                    "UPDATE %s SET FINVEXCHANGERATE = ?," +
                            "FINVEXPQUOTETYPE = ?," +
                            "FCURRTOTALAMOUNT = ? " +
                            "WHERE FENTRYID = ? ;",
                    invoiceTbl);
            // Ceiling of size / 1000: 2500 bills give 2 + 1 = 3 tasks, starting at offsets 0, 1000
            // and 2000, and the latch counts one per task.
            final int times = (billIds.size() / BATCH_UPDATE_COUNT) + (billIds.size() % BATCH_UPDATE_COUNT == 0 ? 0 : 1);
            countDownLatch = new CountDownLatch(times);
            for (int i = 0; i < billIds.size(); i += BATCH_UPDATE_COUNT) {
                // Copies made per iteration so the lambda captures a fixed offset and latch.
                final int index = i;
                CountDownLatch finalCountDownLatch = countDownLatch;
                ThreadService.execute(() -> {
                    try {
                        int batch = 1;
                        int step = 0;
                        int stepSize = BATCH_UPDATE_COUNT;
                        String ids = "";
                        List<Object[]> invoices = new ArrayList<>();
                        Map<Long, Object[]> bills = new HashMap<>();
                        List<Object[]> updateArgs = new LinkedList<>();
                        // Normally runs once, since step becomes 1 and 1000 * 1 is not below 1000.
                        // If a query throws, the gathered invoices are dropped and the same chunk
                        // is retried in smaller slices, with batch capping this at four attempts.
                        do {
                            try {
                                StringBuilder billSql = new StringBuilder();
                                // Every task streams the same unchanged set, so skip and limit
                                // pick a stable, disjoint range; during a retry, step moves
                                // through the slices of the chunk.
                                ids = billIds.stream().skip(index + stepSize * step)
                                        .limit(stepSize).map(Object::toString)
                                        .collect(Collectors.joining(","));
                                billSql.append(selectSql).append(" where fid in(").append(ids).append(")");
                                DB.query(DBRoute.of("er"), billSql.toString(), resultSet -> {
                                    while (resultSet.next()) {
                                        final long id = resultSet.getLong("fid");
                                        final long currencyId = resultSet.getLong("FCurrencyID"); // 币别
                                        final long companyID = resultSet.getLong("FCompanyID");// 公司
                                        Date bizDate = resultSet.getDate("FBizDate");// 业务日期
                                        Long costCompanyId = null;
                                        if(isNotCheckingPay){ // t_er_checkingpay 没有费用承担公司，取公司
                                            costCompanyId = resultSet.getLong("FCostCompanyID");// 费用承担公司
                                        }else{
                                            costCompanyId = companyID;
                                        }
                                        bills.put(id, new Object[]{id, currencyId, companyID,bizDate,costCompanyId});
                                    }
                                    return null;
                                });
                                String getInvoiceSql = "select fid,finvexchangerate,finvexpquotetype,fcurrtotalamount,ftotalamount,finvoicecurrencyid,fentryid from " + invoiceTbl;
                                // Keeps only ids whose bill row was found, so invoices are loaded
                                // just for bills in the map.
                                ids = Arrays.stream(ids.split(",")).filter(id -> bills.containsKey(Long.valueOf(id)))
                                        .collect(Collectors.joining(","));
                                getInvoiceSql = getInvoiceSql + " where fid in(" + ids + ")";
                                DB.query(DBRoute.of("er"), getInvoiceSql, resultSet -> {
                                    while (resultSet.next()) {
                                        final BigDecimal rate = resultSet.getBigDecimal("finvexchangerate");//汇率
                                        final String type = resultSet.getString("finvexpquotetype");//汇率类型
                                        final BigDecimal currAmt =resultSet.getBigDecimal("fcurrtotalamount");//本位币金额
                                        final BigDecimal totalAmt =resultSet.getBigDecimal("ftotalamount");//原币金额
                                        final long currencyId = resultSet.getLong("finvoicecurrencyid");//原币币别
                                        final long fentryid = resultSet.getLong("fentryid");
                                        final long fid = resultSet.getLong("fid");
                                        invoices.add(new Object[]{rate,type,currAmt,totalAmt,currencyId,fentryid,fid});
                                    }
                                    return null;
                                });
                                step++;
                            } catch (Exception ex) {
                                log.error("exceeds length",ex);
                                invoices.clear();
                                batch++;
                                step = 0;
                                // Ceiling of 1000 / batch: batch 2 gives 500 and two slices, batch
                                // 3 gives 333 + 1 = 334 and three slices (1002 covers the chunk),
                                // batch 4 gives 250 and four slices.
                                stepSize = BATCH_UPDATE_COUNT / batch + (BATCH_UPDATE_COUNT % batch == 0 ? 0 : 1);
                            }
                        } while ((stepSize * step < BATCH_UPDATE_COUNT) && batch < 5);
                        // Walks the gathered invoices in slices of 1000, and pending updates are
                        // flushed at the end of each slice.
                        for(int j=0;j<invoices.size();j+= BATCH_UPDATE_COUNT){
                            List<Object[]> subInvoices = invoices.stream().skip(j).limit(BATCH_UPDATE_COUNT).collect(Collectors.toList());
                            for(Object[] invoice : subInvoices){
                                Object[] args = new Object[4];
                                args[3] = invoice[5]; //发票ID
                                // invoice[6] is the bill fid; an invoice whose bill is missing
                                // from the map is logged and skipped.
                                Object[] bill = bills.get((Long)invoice[6]);
                                if(null ==bill)
                                {
                                    log.info("bill no invoice=="+(Long)invoice[6]);
                                    continue;
                                }
                                // Defaults used when the currency or company needed for a lookup
                                // is missing.
                                BigDecimal exchangeRate = BigDecimal.ONE;
                                String quoteType = "0";
                                // Only invoices whose local amount is null or not positive are
                                // recomputed and updated; the others are left as they are.
                                if(null!= invoice&&(null ==invoice[2]  ||((BigDecimal)invoice[2]).compareTo(BigDecimal.ZERO)<=0)){
                                    Long entryCurrency = (Long) invoice[4];
                                    Long billCurrency = (Long) bill[1];
                                    Long companyId = (Long) bill[2];
                                    Map<String, Object> exchangeRateAndQuoteType = null;
                                    if (entryCurrency != null && billCurrency != null && companyId != null) {
                                        Long costCompanyId = (Long) bill[4];
                                        Object bizDate = bill[3];
                                        exchangeRateAndQuoteType = ExchangeRateUtil.getExchangeRateFromSysParams(companyId, costCompanyId, entryCurrency, billCurrency, bill, bizDate, 0);
                                        // A lookup with no rate yields zero rather than one, and a
                                        // lookup with no quote type yields "0".
                                        exchangeRate =(BigDecimal)ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("exchangeRate"), BigDecimal.ZERO);
                                        quoteType = (String)ObjectUtils.defaultIfNull(exchangeRateAndQuoteType.get("quoteType"), "0");
                                        if (entryCurrency.compareTo(billCurrency) == 0 && BigDecimal.ONE.compareTo(exchangeRate) != 0) {
                                            //币别没变，却回写了汇率，不合理，直接下一条
                                            continue;
                                        }
                                    }
                                    // 需要更新的数据
                                    args[0] = exchangeRate; // 发票的汇率
                                    args[1] = quoteType; // 发票的汇率类型
                                    BigDecimal totalamount = (BigDecimal) invoice[3];
                                    BigDecimal currAmount = BigDecimal.ZERO;
                                    // Quote type "0" multiplies and any other type divides, both
                                    // rounded half up to 4 places: an amount of 100 at rate 8
                                    // gives 800.0000 or 12.5000. A zero rate with a non-"0" type
                                    // leaves the amount at zero, and a null original amount leaves
                                    // args[2] null.
                                    if (null != totalamount && null != quoteType && null != exchangeRate) {
                                        if (StringUtils.equals("0", quoteType)) {
                                            currAmount = totalamount.multiply(exchangeRate).setScale(4, RoundingMode.HALF_UP);
                                        } else {
                                            if (exchangeRate.compareTo(BigDecimal.ZERO) != 0) {
                                                currAmount = totalamount.divide(exchangeRate, 4, RoundingMode.HALF_UP);
                                            }
                                        }
                                        args[2] = currAmount; // 发票的本位币金额
                                    }
                                    updateArgs.add(args);
                                    // Flushes once 950 updates are pending, below the 1000 batch
                                    // size.
                                    if (!updateArgs.isEmpty() && updateArgs.size() >= BATCH_UPDATE_COUNT - 50) { // 接近 最大值 就执行
                                        DB.executeBatch(DBRoute.of("er"), updateSql, updateArgs);
                                        updateArgs.clear();
                                    }
                                }
                            }
                            if (!updateArgs.isEmpty()) {
                                DB.executeBatch(DBRoute.of("er"), updateSql, updateArgs);
                                updateArgs.clear();
                            }
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(),e);
                    } finally {
                        // Counted down in finally so a failing task still releases the waiting
                        // thread.
                        finalCountDownLatch.countDown();
                    }
                },TaskType.ER_TRIP_TASK, RequestContext.get());
            }
        } catch (Exception ex) {
            // A failure while submitting tasks returns the message without waiting for the tasks
            // already started.
            return ex.getMessage();
        }
        boolean res = false;
        try {
            if (countDownLatch != null) {
                // Waits up to 120 seconds; on timeout await returns false and the summary below is
                // still returned.
                res = countDownLatch.await(2 * 60, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            return e.getMessage();
        }
        // The count is the number of bills selected, not of invoices updated, and it is followed
        // by the table name.
        return String.format("%1$s%2$s%3$s%4$s", ResManager.loadKDString("共升级",
                "UpgradeTripReimExpenseFieldImpl_1", "fi-er-mservice", new Object[0]),
                billIds.size(), ResManager.loadKDString("条差旅报销单",
                        "UpgradeTripReimExpenseFieldImpl_2", "fi-er-mservice", new Object[0]),entityTbl);
    }
}
