/*
 * Validates the write-off rows of trip, daily and public-card reimbursement bills and returns a
 * message on the first failed check, or null when all checks pass. loanClearEntryCheck first calls
 * initKeyValues, which stores the entity name and the entry and field keys in static fields,
 * chosen by bill type and check type. It then compares each write-off row with its balances. Next
 * it either compares per-currency totals built by groupCurrencyAmount, or compares the summed
 * write-off amount with approveamount less the monthly-settled amounts from countMonthlyAmt. The
 * check method is synchronized because all of these steps read the shared static keys.
 */
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AmountCheckUtil {
    private static final Log logger = LogFactory.getLog(AmountCheckUtil.class);

    /**
     * Passing this value as checkType selects the write-off-apply keys (writeoffapply) for daily
     * and public bills; any other value selects the loan write-off keys (writeoffmoney).
     */
    public static final String applyCheckType = "applyCheckType";

    private static String loanClearKey = null;// 冲销明细分录标识
    private static String entryKey = null;// 账务处理明细分录标识
    private static String entityId = null;
    /**
     * 账务处理明细分录币种key
     */
    private static String entryCurrencyKey = null;
    /**
     * 账务处理明细分录原币金额key
     */
    private static String entryAmtOriKey = null;
    /**
     * 冲销明细分录币种key
     */
    private static String checkCurrencyKey = null;
    /**
     * 冲销明细分录原币金额key
     */
    private static String checkAmtOriKey = null;
    /**
     * 冲销明细分录本位币金额key
     */
    private static String checkAmtKey = null;
    /**
     * 冲销明细分录原币余额key
     */
    private static String checkBalanceAmtOriKey = null;
    /**
     * 冲销明细分录本位币余额key
     */
    private static String checkBalanceAmtKey = null;
    /**
     * 校验时是否要排除差旅核销金额
     */
    private static boolean removeMonthlyAmt = false;

    /**
     * 申请单、报销单校验冲销明细分录各字段合法性
     * @param bill
     * @param loanType 核销类型
     * 1. 其他应收款
     * 2. 冲销贷款
     * @param checkType applyCheckType :核销申请单 otherwise 报销单
     * @return 校验失败时的提示信息，校验通过返回null
     */
    public static synchronized String loanClearEntryCheck(DynamicObject bill, String loanType, String checkType){
        // Any exception, such as a missing collection or a null amount, is logged and its message
        // is returned as the validation result instead of being thrown.
        try {
            // Must run before any key is read. If the entity matches none of its branches, the
            // keys keep the values set by the previous call.
            initKeyValues(bill, checkType);
            DynamicObjectCollection clearLoanEntrys = bill.getDynamicObjectCollection(loanClearKey);
            //冲销金额不能超过可用余额
            boolean checkAmtError = clearLoanEntrys.stream()
                    .anyMatch(clearLoanEntry -> clearLoanEntry.getBigDecimal(checkAmtKey).compareTo(clearLoanEntry.getBigDecimal(checkBalanceAmtKey)) > 0
                            ||clearLoanEntry.getBigDecimal(checkAmtOriKey).compareTo(clearLoanEntry.getBigDecimal(checkBalanceAmtOriKey)) > 0);
            // First check, for every loan type: a row fails if either its local or its original
            // write-off amount exceeds the matching balance, e.g. loanclearamount 120 against
            // loanaccbalanceamount 100.
            if(checkAmtError)return ResManager.loadKDString("冲销金额不得超过可报销金额或借款余额。","AmountCheckUtil_0","fi-er-business");
            if(loanType.equals("1")){// 其他应收款
                // Entry totals per currency id; when removeMonthlyAmt is set, monthly-settled or
                // trip-booked amounts are deducted row by row.
                Map<String, BigDecimal> entryMap = groupCurrencyAmount(bill.getDynamicObjectCollection(entryKey),
                        entryCurrencyKey, entryAmtOriKey, removeMonthlyAmt);
                Map<String, BigDecimal> checkMap = groupCurrencyAmount(clearLoanEntrys, checkCurrencyKey, checkAmtOriKey, false);
                // If either side has no rows, the currency comparison is skipped and the bill
                // passes.
                if(entryMap.size() <= 0 || checkMap.size() <= 0)return null;
                BigDecimal entryAmt,checkAmt;
                // Each entry currency must also appear in the write-off rows, and its total must
                // not exceed theirs; e.g. USD entries of 300 against USD write-offs of 250 return
                // AmountCheckUtil_2.
                for(Map.Entry<String, BigDecimal> entry : entryMap.entrySet()){
                     if(!checkMap.containsKey(entry.getKey())){
                         return ResManager.loadKDString("报销币种不能超出上游申请单币种的范围。","AmountCheckUtil_1","fi-er-business");
                     }
                     entryAmt = entry.getValue();
                     checkAmt = checkMap.get(entry.getKey());
                     if(entryAmt.compareTo(checkAmt) > 0) return ResManager.loadKDString("报销金额不能大于对应币种的可报销金额。","AmountCheckUtil_2","fi-er-business");
                }
            }else if(loanType.equals("2")){// 冲销贷款
                //校验冲销金额之和不得超过申请单可用余额
                Optional<BigDecimal> bg = clearLoanEntrys.stream().filter(clearLoanEntry -> clearLoanEntry.getBigDecimal(checkAmtKey) != null)
                        .map(clearLoanEntry -> clearLoanEntry.getBigDecimal(checkAmtKey)).reduce((a, b) -> a.add(b));
                // No row has a non-null local write-off amount, so there is nothing to compare.
                if(!bg.isPresent())return null;
                BigDecimal totalcheckAmt = bg.get();
                BigDecimal totalAmt = bill.getBigDecimal("approveamount");
                if(removeMonthlyAmt){
                    BigDecimal monthlyAmt = BigDecimal.ZERO;
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryKey);
                    // For trip bills, the nested entryentity rows of every trip entry are summed
                    // for entryappamount where settlementtype is "2".
                    if(ErEntityTypeUtils.isTripReimburseBill(entityId)){
                        DynamicObjectCollection entryentrys;
                        for(DynamicObject entry : entrys){
                            entryentrys = entry.getDynamicObjectCollection("entryentity");
                            monthlyAmt = monthlyAmt.add(countMonthlyAmt(entryentrys, "entryappamount"));
                        }
                    }else if(ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId)){
                        monthlyAmt = AmountUtils.getEntryAmount(entrys, "tripbookcuramount");
                    }
                    // Example: approveamount 1000 less 200 monthly gives 800; write-offs totalling
                    // 900 pass, while 700 returns AmountCheckUtil_3.
                    totalAmt = totalAmt.subtract(monthlyAmt);
                }
                if(totalAmt.compareTo(totalcheckAmt) <= 0)return null;
                return ResManager.loadKDString("报销金额不能超过申请金额。","AmountCheckUtil_3","fi-er-business");
            }
        }catch (Exception ex){
            logger.error(ex);
            return ex.getMessage() != null ? ex.getMessage() : ex.toString();
        }
        // Reached after the first check when loanType is neither "1" nor "2", or when loanType "1"
        // passes its currency checks.
        return null;
    }

    /**
     * 初始化明细分录key值
     * @param bill
     * @param checkType
     */
    private static void initKeyValues(DynamicObject bill, String checkType){
        // The entity name is kept in a static field because groupCurrencyAmount reads it again to
        // choose its deduction rule.
        entityId = bill.getDataEntityType().getName();
        if(ErEntityTypeUtils.isTripReimburseBill(entityId)) {
            removeMonthlyAmt = true; //需要在计算时排除差旅核销金额
            //差旅报销单
            entryKey = "tripentry";
            entryCurrencyKey = "tripcurrency"; //币种
            entryAmtOriKey = "tripapporiamount"; //原币金额
            //核销数据
            loanClearKey = "clearloanentry";
            checkCurrencyKey = "loancurrency";
            checkAmtOriKey = "loanclearoriamount";
            checkAmtKey = "loanclearamount";
            checkBalanceAmtOriKey = "loanoribalanceamount";
            checkBalanceAmtKey = "loanaccbalanceamount";
        }else if(ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)){
            // For daily and public bills the write-off collection and its fields depend on
            // checkType, while the expense entry keys stay the same.
            if(checkType.equals(applyCheckType)){ // 核销申请单
                removeMonthlyAmt = true; //需要在计算时排除差旅核销金额
                //日常费用报销单
                entryKey = "expenseentryentity";
                entryCurrencyKey = "entrycurrency"; //币种
                entryAmtOriKey = "expeapproveamount"; //原币金额
                //核销数据
                loanClearKey = "writeoffapply";
                checkCurrencyKey = "applycurrency";
                checkAmtOriKey = "reimbursedamount";
                checkAmtKey = "reimbursedcurramount";
                checkBalanceAmtOriKey = "orgiexpebalanceamount";
                checkBalanceAmtKey = "expebalanceamount";
            }else{ // 冲销借款
                removeMonthlyAmt = false; //无需在计算时排除差旅核销金额
                //日常费用报销单
                entryKey = "expenseentryentity";
                entryCurrencyKey = "entrycurrency"; //币种
                entryAmtOriKey = "expeapproveamount"; //原币金额
                //核销数据
                loanClearKey = "writeoffmoney";
                checkCurrencyKey = "loancurrency";
                checkAmtOriKey = "accloanamount";
                checkAmtKey = "curraccloanamount";
                checkBalanceAmtOriKey = "loanamount";
                checkBalanceAmtKey = "currloanamount";
            }
        }
    }

    /**
     * 按币别汇总各个币别的总额
     * @param entrys
     * @param currencyKey 币种标识
     * @param amtKey 金额标识
     * @param removeMonthlyAmt 是否需要在计算时排除差旅核销金额
     * @return
     */
    private static Map<String,BigDecimal> groupCurrencyAmount(DynamicObjectCollection entrys, String currencyKey, String amtKey, boolean removeMonthlyAmt){
        // Builds a map from currency id to the running sum of amtKey. Each row's currency object
        // must be non-null; otherwise the NullPointerException is caught by loanClearEntryCheck.
        DynamicObject currency = null;
        String currencyId = null;
        BigDecimal currencyAmt = null;
        Map<String,BigDecimal> currencyMap = new HashMap<>();
        for(DynamicObject entry : entrys){
            currency = entry.getDynamicObject(currencyKey);
            currencyId =  currency.getString("id");
            currencyAmt = BigDecimal.ZERO;
            if(currencyMap.get(currencyId) != null){
                currencyAmt = currencyMap.get(currencyId);
            }
            // The deduction is applied per row before that row's amount is added, so the map value
            // nets both.
            if(removeMonthlyAmt) {
                // Depends on entityId having been set by initKeyValues in the same call.
                if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {// 行程费用
                    DynamicObjectCollection entryentrys = entry.getDynamicObjectCollection("entryentity");
                    BigDecimal monthlyAmt = countMonthlyAmt(entryentrys, "orientryappamount");
                    currencyAmt = currencyAmt.subtract(monthlyAmt);
                } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId)) {// 公务卡报销单、日常费用报销单，减去已生成差旅单的金额
                    if (entry.containsProperty("tripbookamount")) {
                        currencyAmt = currencyAmt.subtract(entry.getBigDecimal("tripbookamount"));
                    }
                }
            }
            // Example: two USD rows of 100 and 50, the second with tripbookamount 20, give 100 and
            // then 100 - 20 + 50 = 130.
            currencyMap.put(currencyId, currencyAmt.add(entry.getBigDecimal(amtKey)));
        }
        return currencyMap;
    }

    /** 统计月结的金额 */
    private static BigDecimal countMonthlyAmt(DynamicObjectCollection entrys, String amtKey){
        // Sums amtKey over rows whose settlementtype equals "2" (case-insensitive), skipping null
        // amounts; with no matching rows the result is zero.
        Optional<BigDecimal> bg = entrys.stream().filter(entry -> ("2".equalsIgnoreCase(entry.getString("settlementtype")))
                && entry.getBigDecimal(amtKey) != null)
                .map(entry -> entry.getBigDecimal(amtKey)).reduce((a, b) -> a.add(b));
        if(bg.isPresent())return bg.get();
        return BigDecimal.ZERO;
    }
}
