/*
 * Pay-by-header submit check for trip card/grid bills. It requires every detail row under every
 * trip to use the payee account's currency. preparePropertys returns the parent's field set
 * unchanged, and the currency check overrides the parent's hook.
 */
package kd.fi.er.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

/**
 * <p>按表头付款提交校验：行程明细中的币别必须与收款信息的币别相同，否则不允许提交</p>
 */
public class TripCardAndGridPayByHeadSubmitValidator extends AbstractPayByHeadSubmitValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        return preparePropertys;
    }

    /**
     * 校验行程明细的币别和收款信息上币别相同
     * @param bill 
     * @param errorArray 传入校验错误信息数组, 错误信息存储在数组第一个位置.
     * @param acctCurrencyId: 收款信息币别ID
     * @param payByHeadPropName
     */
    protected boolean isSameCurrencyOfExpEntry(DynamicObject bill, String[] errorArray, Object acctCurrencyId, String payByHeadPropName) {
        boolean isSame = true;

        DynamicObjectCollection tripEntryColl = bill.getDynamicObjectCollection("tripentry");
        for (DynamicObject tripEntry : tripEntryColl) {
            DynamicObjectCollection detailEntryCollection = tripEntry.getDynamicObjectCollection("entryentity");

            for (DynamicObject detail : detailEntryCollection) {
                // Primary key values are compared with equals, so the id types must match as well
                // as the values.
                Object currencyId = detail.getDynamicObject("entrycurrency").getPkValue();

                if (!currencyId.equals(acctCurrencyId)) {
                    isSame = false;
                    
                    // A new array is local to this method; the caller sees the message only when
                    // it passes a non-null array.
                    if(errorArray == null) errorArray = new String[1];
                    
                    errorArray[0] = String.format(ResManager.loadKDString("%s单据行程明细中的币种和收款信息的币种必须相同。", "TripBillPayByHeadSubmitValidator_1", "fi-er-opplugin", new Object[0]), payByHeadPropName);

                    // Stops at the first mismatching detail; the following line then returns false
                    // without scanning other trips.
                    break;
                }
            }
            
            if(!isSame) return isSame;
        }

        return isSame;
    }
}
