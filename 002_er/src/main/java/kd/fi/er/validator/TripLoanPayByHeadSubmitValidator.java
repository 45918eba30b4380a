/*
 * Narrows the shared pay-by-header submit check to trip applications that carry a loan, and
 * compares each tripentry row's tripcurrency with the payee currency.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * <p>按表头付款提交校验（出差申请单）：只有借款的出差申请单才付款，行程的币别必须与收款信息的币别相同</p>
 */
public class TripLoanPayByHeadSubmitValidator extends AbstractPayByHeadSubmitValidator {

    @Override
    protected boolean isToCheck(DynamicObject bill) {
        // Bill types without isloan are never checked, and a trip application without a loan is
        // skipped.
        return bill.getDynamicObjectType().getProperty("isloan") != null && bill.getBoolean("isloan");
    }

    @Override
    protected boolean isSameCurrencyOfExpEntry(DynamicObject bill, String[] errorArray, Object acctCurrencyId, String payByHeadPropName) {
        return isSameCurrencyOfEntry(bill, "tripentry", "tripcurrency", errorArray, acctCurrencyId,
                String.format(ResManager.loadKDString("%s单据行程信息中的币种和收款信息的币种必须相同。",
                        "TripLoanPayByHeadSubmitValidator_0", "fi-er-opplugin"), payByHeadPropName));
    }
}
