/*
 * Declares the amount operations that every bill type supplies. The approved amount and the
 * validator message have defaults that implementations may override, while the two payment amounts
 * must be implemented.
 */
package kd.fi.er.business.domain.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.utils.AmountUtils;
import kd.sdk.annotation.SdkDeprecated;

public interface IBillAmountService {

    /**
     * 审批金额
     */
    default BigDecimal calcCurrApproveAmount(DynamicObject dataEntity) {
        return AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection("expenseentryentity"), "expeapprovecurramount");
    }

    /**
     * 申请付款金额
     */
    @SdkDeprecated
    BigDecimal calcPayAmount(DynamicObject dataEntity);


    /**
     * 本次付款金额
     */
    @SdkDeprecated
    BigDecimal getPayAmountNow(DynamicObject dataEntity);

    /**
     * 根据单据，返回收付（还）款金额提示
     */
    default String encashedAmtValidatorMsg(DynamicObject dataEntity) {
        // This default returns an empty string, meaning no prompt text for bill types that do not
        // override it.
        return "";
    }
}
