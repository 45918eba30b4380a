/*
 * For contract ledger bills, compares each project row's contract amount with the project's
 * available amount and adds one error per row where it is larger, numbered from 1. Bills without
 * projectentryentity or flagged as framework contracts are skipped, and the flag is only read
 * where the bill type has it.
 */
package kd.fi.er.validator.publicbiz.bill.contract;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 合同台账单项目金额校验器：关联立项分录中，每行的合同金额不能超出该立项的可用金额。
 * 框架合同不校验。
 */
public class ErContractProjectAmountValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill.getDynamicObjectType().getProperty("projectentryentity") == null
                    || (bill.getDynamicObjectType().getProperty("frameworkcontract") != null && bill.getBoolean("frameworkcontract"))) {
                continue;
            }
            DynamicObjectCollection projectRows = bill.getDynamicObjectCollection("projectentryentity");
            for (int i = 0; i < projectRows.size(); i++) {
                DynamicObject row = projectRows.get(i);
                BigDecimal amount = row.getBigDecimal("entrycontractamount");
                BigDecimal canAmount = row.getBigDecimal("projectcanamount");
                // Rows with either amount empty are not checked.
                if (amount == null || canAmount == null) {
                    continue;
                }
                // Only strictly greater fails: 500 against 500 available passes, 500.01 fails, and
                // the message shows both amounts without trailing zeros.
                if (amount.compareTo(canAmount) > 0) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("关联立项第%1$s行的合同金额%2$s超出立项可用金额%3$s。",
                            "ErContractProjectAmountValidator_0", "fi-er-opplugin"), i + 1,
                            amount.stripTrailingZeros().toPlainString(), canAmount.stripTrailingZeros().toPlainString()));
                }
            }
        }
    }
}
