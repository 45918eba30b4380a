/*
 * Supplies the expense-row part of the pay-by-header submit check for daily bills, handing the
 * expenseentryentity collection and its entrycurrency field to the shared isSameCurrencyOfEntry in
 * AbstractPayByHeadSubmitValidator.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * <p>按表头付款提交校验（费用报销单、借款单、对公报销单）：费用明细中的币别必须与收款信息的币别相同</p>
 */
public class DailyBillPayByHeadSubmitValidator extends AbstractPayByHeadSubmitValidator {

    @Override
    protected boolean isSameCurrencyOfExpEntry(DynamicObject bill, String[] errorArray, Object acctCurrencyId, String payByHeadPropName) {
        // payByHeadPropName fills the %s of the message, so the message names the pay-by-header
        // field that triggered the comparison.
        return isSameCurrencyOfEntry(bill, "expenseentryentity", "entrycurrency", errorArray, acctCurrencyId,
                String.format(ResManager.loadKDString("%s单据费用明细中的币种和收款信息的币种必须相同。",
                        "DailyBillPayByHeadSubmitValidator_0", "fi-er-opplugin"), payByHeadPropName));
    }
}
