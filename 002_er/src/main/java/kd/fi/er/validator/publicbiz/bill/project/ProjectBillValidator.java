/*
 * Applies only to change bills (detailtype biztype_changebill) that carry both oriapplyamount and
 * oriusedamount, and rejects the change when the new application amount is below the amount
 * already used. Equal amounts pass, and an empty amount skips the check.
 */
package kd.fi.er.validator.publicbiz.bill.project;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 项目申请单/合同单变更校验：变更后的申请金额（原币）不能小于源单已使用的金额（原币）。
 */
public class ProjectBillValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // equals is called on the constant, so an empty detailtype simply skips the bill.
            if (!"biztype_changebill".equals(bill.getString("detailtype"))
                    || bill.getDynamicObjectType().getProperty("oriapplyamount") == null
                    || bill.getDynamicObjectType().getProperty("oriusedamount") == null) {
                continue;
            }
            BigDecimal applyAmount = bill.getBigDecimal("oriapplyamount");
            BigDecimal usedAmount = bill.getBigDecimal("oriusedamount");
            // E.g. applying 800 where 1000 is already used fails, while applying 1000 passes.
            if (applyAmount != null && usedAmount != null && applyAmount.compareTo(usedAmount) < 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更后的申请金额%1$s不能小于已使用金额%2$s。",
                        "ProjectBillValidator_0", "fi-er-opplugin"), applyAmount.stripTrailingZeros().toPlainString(),
                        usedAmount.stripTrailingZeros().toPlainString()));
            }
        }
    }
}
