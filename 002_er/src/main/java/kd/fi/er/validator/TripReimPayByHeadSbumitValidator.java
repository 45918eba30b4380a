/*
 * For trip reimbursement bills, applies the shared currency comparison to the expense rows nested
 * under each trip row rather than to one flat collection.
 */
package kd.fi.er.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * <p>按表头付款提交校验（差旅报销单）：每个行程下费用明细的币别必须与收款信息的币别相同</p>
 */
public class TripReimPayByHeadSbumitValidator extends AbstractPayByHeadSubmitValidator {

    @Override
    protected boolean isSameCurrencyOfExpEntry(DynamicObject bill, String[] errorArray, Object acctCurrencyId, String payByHeadPropName) {
        String errorMessage = String.format(ResManager.loadKDString("%s单据行程明细中的币种和收款信息的币种必须相同。",
                "TripReimPayByHeadSbumitValidator_0", "fi-er-opplugin"), payByHeadPropName);
        // Without tripentry there are no nested expense rows to compare, so the check passes.
        if (bill.getDynamicObjectType().getProperty("tripentry") == null) {
            return true;
        }
        for (DynamicObject tripEntry : bill.getDynamicObjectCollection("tripentry")) {
            // 行程下的费用明细
            if (!isSameCurrencyOfEntry(tripEntry, "entryentity", "entrycurrency", errorArray, acctCurrencyId, errorMessage)) {
                // The first trip whose expense rows fail ends the check, so later trips are not
                // compared.
                return false;
            }
        }
        return true;
    }
}
