/*
 * Decides whether a trip change may be revoked, giving each bill at most one error. Loan bills are
 * rejected first, then bills with no change flag or an empty change history, then bills already
 * reimbursed.
 */
package kd.fi.er.opplugin.trip.change;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 行程变更撤销校验：出差借款单不能撤销；没有行程变更记录的出差申请单无可撤销的变更；已报销的不能撤销。
 */
public class TripEntryInfoRevokeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The checks are chained with else-if, so a loan bill that has also been reimbursed
            // reports only the loan error.
            if (bill.getBoolean("isloan")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("出差借款单不能撤销行程变更。",
                        "TripEntryInfoRevokeValidator_0", "fi-er-opplugin"));
            } else if (!bill.getBoolean("ischange")
                    || bill.getDynamicObjectCollection("tripchangehistoryentry").isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("出差申请单没有行程变更，不能撤销。",
                        "TripEntryInfoRevokeValidator_1", "fi-er-opplugin"));
            } else if (bill.getInt("reimbursetime") > 0) {
                // Any positive reimbursement count, even 1, blocks the revoke.
                addErrorMessage(dataEntity, ResManager.loadKDString("出差申请单已经报销，不能撤销行程变更。",
                        "TripEntryInfoRevokeValidator_2", "fi-er-opplugin"));
            }
        }
    }
}
