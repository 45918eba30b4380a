/*
 * Shared instance, built once and returned by getInstance, whose paid-amount key resolves to
 * payamount and encash-amount key to approveamount.
 */
package kd.fi.er.common.field.head;

import kd.sdk.annotation.SdkDeprecated;

public class PrePayBillHeadFields extends BillHeadFields {

    private static BillHeadFields instance = new PrePayBillHeadFields();

    private PrePayBillHeadFields() {}


    @Override
    protected String getPayedAmtFiledName() {
        return "payamount";
    }

    @Override
    protected String getEncashAmtFiledName() {
        return "approveamount";
    }

    @SdkDeprecated
    public static BillHeadFields getInstance() {
        return instance;
    }
}
