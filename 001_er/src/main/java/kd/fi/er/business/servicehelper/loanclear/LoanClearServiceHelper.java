/*
 * Checks that the loan write-off amounts on an expense document do not exceed the approved expense
 * amounts. The company's write-off mode decides the check. In original-currency mode, each
 * currency is compared on its own; otherwise, local-currency totals are compared. When the check
 * fails, it returns false and appends three formatted amounts to the thread-local list for the
 * caller to show. Entry and field keys come from WriteOffFields, so the same check serves
 * different document layouts.
 */
package kd.fi.er.business.servicehelper.loanclear;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.field.writeoffmoney.WriteOffFields;

public class LoanClearServiceHelper {

    /**
     * One list per thread, so concurrent checks do not mix their amounts. Failed checks only
     * append to it and never remove from it; the caller reads the three amounts and clears it.
     */
    public static final ThreadLocal<ArrayList<String>> cache = ThreadLocal.withInitial(ArrayList::new);


    /**
     * Requires a non-null "company" reference whose primary key parses as a long; otherwise this
     * throws before any amount is read.
     */
    public static boolean validateCheckAmount(DynamicObject dynamicObject, WriteOffFields fields) {

        DynamicObjectCollection expenseEntry = dynamicObject.getDynamicObjectCollection(fields.entryKey);
        DynamicObjectCollection loanClearEntry = dynamicObject.getDynamicObjectCollection(fields.loanClearKey);
        Object writeOffType = ErCommonUtils.getLoanCheckType(Long.parseLong(dynamicObject.getDynamicObject("company").getPkValue().toString()));
        //原币核销
        if (WriteOffTypeEnum.ORGI_WO.getValue().equals(writeOffType)) {
            //申请单费用分录按币种汇总  <币种，申请金额>
            Map<String, BigDecimal> expeCurrcyAmount = AmountUtils.groupByCurrency(expenseEntry, fields.entryCurrencyKey, fields.approveAmtOriKey);
            //申请单费用分录按币种汇总  <币种，费用金额>
            Map<String, BigDecimal> expeCurrcyExpeamount = AmountUtils.groupByCurrency(expenseEntry, fields.entryCurrencyKey, "expenseamount");
            //借款核销分录核销金额汇总  <币种，核销金额>
            Map<String, BigDecimal> loanClearCurrcyAmount = AmountUtils.groupByCurrency(loanClearEntry, fields.loanClearCurrencyKey, fields.checkAmtOriKey);

            // Only currencies present in the expense entries are checked, and the loop stops at
            // the first currency that fails, so one call adds at most three amounts.
            for (Map.Entry<String, BigDecimal> entrySet : expeCurrcyAmount.entrySet()) {
                String currency = entrySet.getKey();
                BigDecimal loanClearAmt = loanClearCurrcyAmount.get(currency);
                // A currency with no write-off amount is skipped, and equal amounts pass. For
                // example, approved 100.00 against a write-off of 120.00 fails.
                if (loanClearAmt != null && entrySet.getValue().compareTo(loanClearAmt) < 0) {
                    // The grouping key is parsed as a currency id, which is then used to get the
                    // symbol and amount precision.
                    DynamicObject bd_currency = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(currency), "bd_currency");
                    String sign = bd_currency.getString("sign");
                    int amtprecision = bd_currency.getInt("amtprecision");
                    BigDecimal expeamount = expeCurrcyExpeamount.get(currency);

                    // The three values go in a fixed order: write-off total, expense amount total,
                    // approved total. Each is cut down to the currency precision, not rounded, and
                    // prefixed with the symbol. For example, symbol "¥", precision 2 and 120.456
                    // give "¥120.45".
                    cache.get().add(sign + loanClearAmt.setScale(amtprecision, RoundingMode.DOWN));//借款单原币核销总金额
                    cache.get().add(sign + expeamount.setScale(amtprecision, RoundingMode.DOWN));//申请单原币费用总金额
                    cache.get().add(sign + entrySet.getValue().setScale(amtprecision, RoundingMode.DOWN));//申请单原币费用分录汇总金额

                    return false;
                }
            }
            // Every checked currency had an approved amount at least as large as its write-off
            // amount.
            return true;
        } else {
            //申请单费用分录本位币汇总
            BigDecimal approveAmtTotal = AmountUtils.getEntryAmount(expenseEntry, fields.approveAmtKey);
            BigDecimal currexpAmtTotal = AmountUtils.getEntryAmount(expenseEntry, "currexpenseamount");
            //借款核销分录核销金额汇总
            BigDecimal checkAmtTotal = AmountUtils.getEntryAmount(loanClearEntry, fields.checkAmtKey);


            // A write-off total of zero or less always passes. Otherwise the check fails when the
            // approved total is below it; for example, approved 500 against a write-off of 600
            // fails.
            if (BigDecimal.ZERO.compareTo(checkAmtTotal) < 0 && approveAmtTotal.compareTo(checkAmtTotal) < 0) {//借款单核销总金额 > 申请单费用总金额
                // Here the symbol and precision come from the document header's currency, because
                // the totals are in local currency.
                DynamicObject bd_currency = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) dynamicObject.get("currency")).getPkValue(), "bd_currency");
                String sign = bd_currency.getString("sign");
                int amtprecision = bd_currency.getInt("amtprecision");

                // Same order and truncation as in the original-currency branch.
                cache.get().add(sign + checkAmtTotal.setScale(amtprecision, RoundingMode.DOWN));//借款单本位币核销总金额
                cache.get().add(sign + currexpAmtTotal.setScale(amtprecision, RoundingMode.DOWN));//申请单本位币费用总金额
                cache.get().add(sign + approveAmtTotal.setScale(amtprecision, RoundingMode.DOWN));//申请单本位币费用分录汇总总金额
                return false;
            }
            return true;
        }
    }


}
