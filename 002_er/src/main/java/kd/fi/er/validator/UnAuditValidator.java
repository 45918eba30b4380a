/*
 * Blocks unaudit of a bill that has been red-offset, had its invoice changed, or has been
 * reimbursed (reimbursetime above 0). Each condition is tested on its own and skipped when the
 * bill type lacks the field, so one bill can collect up to three errors.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 反审核校验器：已红冲、已换发票或已被报销的单据不允许反审核。
 * 单据没有对应字段时该项不校验。
 */
public class UnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (isTrue(bill, "isredoffset")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已红冲的单据不允许反审核。", "UnAuditValidator_4", "fi-er-opplugin"));
            }
            if (isTrue(bill, "ischangeinvoice")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已换发票的单据不允许反审核。", "UnAuditValidator_5", "fi-er-opplugin"));
            }
            if (bill.getDynamicObjectType().getProperty("reimbursetime") != null && bill.getInt("reimbursetime") > 0) {
                addErrorMessage(dataEntity, ResManager.loadKDString("单据已被报销，不允许反审核。", "UnAuditValidator_6", "fi-er-opplugin"));
            }
        }
    }

    /**
     * The property lookup guards the read, so a field absent on this bill type counts as false
     * instead of being read.
     */
    private boolean isTrue(DynamicObject bill, String key) {
        return bill.getDynamicObjectType().getProperty(key) != null && bill.getBoolean(key);
    }
}
