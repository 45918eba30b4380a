/*
 * For bills with the proxy-tax flag set, checks every expense row so that its withheld tax is
 * neither negative nor above the row's approved amount. Each failing row adds its own error to the
 * bill.
 */
package kd.fi.er.opplugin.daily.web;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 代扣税提交校验：勾选代扣税的单据，费用明细的代扣税额不能为负数，也不能大于核定金额。
 */
public class ReimSubmitCheckProxyTaxValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The property-existence check comes before getBoolean, so the flag is only read on
            // bill types that have it. Bills with the flag unset or without an expense entry are
            // not checked.
            if (bill.getDynamicObjectType().getProperty("proxytax") == null || !bill.getBoolean("proxytax")
                    || bill.getDynamicObjectType().getProperty("expenseentryentity") == null) {
                continue;
            }
            DynamicObjectCollection expenseEntries = bill.getDynamicObjectCollection("expenseentryentity");
            for (int i = 0; i < expenseEntries.size(); i++) {
                DynamicObject entry = expenseEntries.get(i);
                BigDecimal proxyAmount = entry.getBigDecimal("proxyamt");
                BigDecimal approveAmount = entry.getBigDecimal("expeapproveamount");
                // A null withheld amount skips the row. A null approved amount still lets the
                // negative check run, but it skips the upper bound.
                if (proxyAmount == null) {
                    continue;
                }
                // Example: on the second row, withheld 50 against approved 40 reports row 2 as too
                // high, while withheld -1 reports only the negative error.
                if (proxyAmount.compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("费用明细第%s行的代扣税额不能小于0。",
                            "ReimSubmitCheckProxyTaxValidator_0", "fi-er-opplugin"), i + 1));
                } else if (approveAmount != null && proxyAmount.compareTo(approveAmount) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("费用明细第%s行的代扣税额不能大于核定金额。",
                            "ReimSubmitCheckProxyTaxValidator_1", "fi-er-opplugin"), i + 1));
                }
            }
        }
    }
}
