/*
 * Compares, row by row in writeoffapply, the amount reimbursed now (reimbursedamount) with the
 * application's remaining original-currency balance (orgiexpebalanceamount) and adds an error for
 * each row where it is larger. Equal amounts pass, and rows with either amount empty are skipped.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 报销超申请校验：核销申请分录中，本次报销金额不能超出申请单的可用余额（原币）。
 */
public class ReimBillOverApplySubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (bill.getDynamicObjectType().getProperty("writeoffapply") == null) {
                continue;
            }
            DynamicObjectCollection applyRows = bill.getDynamicObjectCollection("writeoffapply");
            for (int i = 0; i < applyRows.size(); i++) {
                DynamicObject applyRow = applyRows.get(i);
                BigDecimal reimbursed = applyRow.getBigDecimal("reimbursedamount");
                BigDecimal balance = applyRow.getBigDecimal("orgiexpebalanceamount");
                if (reimbursed == null || balance == null) {
                    continue;
                }
                // Only strictly greater fails: reimbursing 100 against a balance of 100 passes,
                // 100.01 fails.
                if (reimbursed.compareTo(balance) > 0) {
                    // stripTrailingZeros plus toPlainString shows 100.0100 as 100.01 and keeps 100
                    // from appearing as 1E+2.
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核销申请第%1$s行，本次报销金额%2$s超出申请单可用余额%3$s。",
                            "ReimBillOverApplySubmitValidator_0", "fi-er-opplugin"), i + 1,
                            reimbursed.stripTrailingZeros().toPlainString(), balance.stripTrailingZeros().toPlainString()));
                }
            }
        }
    }
}
