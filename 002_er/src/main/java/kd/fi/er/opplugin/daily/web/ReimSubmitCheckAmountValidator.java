/*
 * For each bill that has an expense entry, checks every expense row so that its approved amount is
 * neither below zero nor above the row's expense amount. Each failing row adds its own error to
 * that bill, so one bill can collect several errors.
 */
package kd.fi.er.opplugin.daily.web;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 报销单提交金额校验：费用明细的核定金额不能为负数，也不能大于报销金额。
 */
public class ReimSubmitCheckAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Bill types without the expense entry property are skipped before the collection is
            // read.
            if (bill.getDynamicObjectType().getProperty("expenseentryentity") == null) {
                continue;
            }
            DynamicObjectCollection expenseEntries = bill.getDynamicObjectCollection("expenseentryentity");
            for (int i = 0; i < expenseEntries.size(); i++) {
                DynamicObject entry = expenseEntries.get(i);
                BigDecimal expenseAmount = entry.getBigDecimal("expenseamount");
                BigDecimal approveAmount = entry.getBigDecimal("expeapproveamount");
                // A row missing either amount is not checked at all, so a null approved amount
                // never raises an error.
                if (expenseAmount == null || approveAmount == null) {
                    continue;
                }
                // The two checks exclude each other: approved -5 gives only the negative error,
                // and approved 120 against expense 100 gives only the upper-bound error. Rows are
                // reported one-based, so index 2 appears as row 3.
                if (approveAmount.compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("费用明细第%s行的核定金额不能小于0。",
                            "ReimSubmitCheckAmountValidator_0", "fi-er-opplugin"), i + 1));
                } else if (approveAmount.compareTo(expenseAmount) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("费用明细第%s行的核定金额不能大于报销金额。",
                            "ReimSubmitCheckAmountValidator_1", "fi-er-opplugin"), i + 1));
                }
            }
        }
    }
}
