/*
 * Gives reimbursement bills their paid and not-yet-paid amounts from the account entries, plus a
 * validator prompt that names the reimbursed, write-off and received amounts.
 */
package kd.fi.er.business.domain.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.utils.AmountUtils;

/**
 * 报销单据金额接口
 */
public interface IReimurseBillAmountSevice extends IBillAmountService{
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
        // Overrides the empty default prompt with a localized message looked up under its own
        // resource key.
        return ResManager.loadKDString("请核对“报销金额”、“冲销金额”、“收款金额”。", "IBillAmountService_2", "fi-er-business");
    }
}
