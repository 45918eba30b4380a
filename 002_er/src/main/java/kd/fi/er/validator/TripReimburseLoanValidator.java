/*
 * Checks a trip reimbursement bill's loan write-off rows against loan balances and reimbursed
 * amounts. validate sends each entity to validateLoanEntry, and bills without clearloanentry rows
 * get no check at all. Every row's cleared amount must stay within its loan balance. Then
 * loanchecktype "1" compares cleared totals with trip detail totals per currency, and any other
 * value compares the summed clearing amount from getCheckLoanAmount with the approved amount less
 * the month-settled amount.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 差旅报销款关联冲借款进行金额校验
 */
public class TripReimburseLoanValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity entity : this.getDataEntities()) {
            validateLoanEntry(entity);
        }
    }

    public void validateLoanEntry(ExtendedDataEntity dataEntity) {
        DynamicObject dynamicObject = dataEntity.getDataEntity();
        DynamicObjectCollection loanClearEntry = dynamicObject.getDynamicObjectCollection("clearloanentry");
        //冲借款
        if (loanClearEntry != null && loanClearEntry.size() > 0) {
            for (DynamicObject entry : loanClearEntry) {
                BigDecimal loanoribalanceamount = entry.getBigDecimal("loanoribalanceamount");
                BigDecimal loanclearoriamount = entry.getBigDecimal("loanclearoriamount");
                //冲销金额不能大于借款余额
                if (loanclearoriamount.compareTo(loanoribalanceamount) > 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("冲销金额不得超过借款余额。", "TripReimburseLoanValidator_0", "fi-er-opplugin", new Object[0]));
                }
            }

            //差旅明细 与 冲借款明细
            //应付金额与冲销金额校验
            DynamicObjectCollection trips = dynamicObject.getDynamicObjectCollection("tripentry");
            // Maps currency id to its localized name, used only to name the currency in messages.
            Map<String, String> currencyMap = new HashMap<>();
            DynamicObjectCollection loans = dynamicObject.getDynamicObjectCollection("clearloanentry");
            for (DynamicObject loan : loans) {
                DynamicObject loancurrencyObj = loan.getDynamicObject("loancurrency");
                if (loancurrencyObj != null) {
                    String currencyid = loancurrencyObj.getString("id");
                    currencyMap.put(currencyid, loancurrencyObj.getLocaleString("name").getLocaleValue());
                }
            }
            //冲销校验类型
            String loanchecktype = dynamicObject.getString("loanchecktype");
            // Only "1" selects the per-currency check; null or any other value falls to the total
            // check.
            if (loanchecktype != null && "1".equals(loanchecktype)) {
                //明细按幣種校验
                Map<String, BigDecimal> entryCurrencyAmount = AmountUtils.groupByCurrency(trips, "entryentity", "entrycurrency", "orientryappamount");
                Map<String, BigDecimal> loanCurrencAmount = AmountUtils.groupByCurrency(loans, "loancurrency", "loanclearoriamount");
                for (Map.Entry<String, BigDecimal> entry : loanCurrencAmount.entrySet()) {
                    String currency = entry.getKey();
                    BigDecimal amount = loanCurrencAmount.get(currency); // 原币金额
                    // Currencies with a zero or missing cleared total need no check.
                    if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    //若差旅明细币种没有， 但是冲借款有该币种
                    if (entryCurrencyAmount.get(currency) == null) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("差旅明细中未报销“%s”，无法冲销。",
                                "TripReimburseLoanValidator_2", "fi-er-opplugin", new Object[0]), currencyMap.get(currency)));
                        continue;
                    }
                    //冲销原币金额大于差旅原币金额
                    if (amount.compareTo(entryCurrencyAmount.get(currency)) > 0) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("币种为“%s”的总冲销金额不能大于该币种总报销金额。",
                                "TripReimburseLoanValidator_4", "fi-er-opplugin", new Object[0]), currencyMap.get(currency)));
                    }
                }
            } else {
                //核定金额
                BigDecimal approveAmount = dynamicObject.getBigDecimal("approveamount");
                //月结金额
                BigDecimal monthsettleAmount = dynamicObject.getBigDecimal("monthsettleamount");
                // The limit is the approved amount less the month-settled part. For example,
                // approved 1000 and month-settled 300 give 700, so a clearing total of 800 is
                // rejected.
                approveAmount = approveAmount.subtract(monthsettleAmount);
                //冲借款明细的冲销金额合计
                BigDecimal checkLoanAmount = getCheckLoanAmount(dynamicObject);
                //冲销的借款金额累计大于应付金额
                if (checkLoanAmount.compareTo(approveAmount) > 0) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("冲销金额不能大于报销金额。",
                            "TripReimburseLoanValidator_6", "fi-er-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * Sums loanclearamount over every write-off row; with no rows the result stays zero.
     */
    private BigDecimal getCheckLoanAmount(DynamicObject reimburseBill) {
        BigDecimal checkloanamount = BigDecimal.ZERO;
        DynamicObjectCollection clearloanentrys = reimburseBill.getDynamicObjectCollection("clearloanentry");
        if (clearloanentrys.size() > 0) {
            for (DynamicObject entry : clearloanentrys) {
                BigDecimal loanclearoriamount = entry.getBigDecimal("loanclearamount");
                checkloanamount = checkloanamount.add(loanclearoriamount);
            }
        }
        return checkloanamount;
    }
}
