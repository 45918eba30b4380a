/*
 * Adds loan-balance and payment amounts for loan-type bills, read from the expense entries and the
 * account entries. It also adds a validator prompt that names the loan and received amounts.
 */
package kd.fi.er.business.domain.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 借款类单据金额接口
 */
public interface ILoanBillAmountService extends IBillAmountService {
    /**
     * 借款余额
     */
    default BigDecimal calcEntryLoanBalanceAmount(DynamicObject dataEntity) {
        // The balance comes from the expense entries, while the paid and unpaid amounts below come
        // from the account entries.
        return AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection("expenseentryentity"), "expebalanceamount");
    }

    /**
     * 收付款金额(待付金额)
     */
    default BigDecimal calcEntryNotPayAmount(DynamicObject dataEntity) {
        return AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection("accountentry"), "accnotpayamount");
    }

    /**
     * 收付款金额(已付金额)
     */
    default BigDecimal calcEntryPayAmount(DynamicObject dataEntity) {
        return AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection("accountentry"), "accpayedamount");
    }

    @Override
    default String encashedAmtValidatorMsg(DynamicObject dataEntity) {
        // Replaces the empty default prompt from IBillAmountService with a localized message
        // loaded by resource key.
        return ResManager.loadKDString("请核对“借款金额”、“收款金额”。", "IBillAmountService_0", "fi-er-business");
    }
}
