/*
 * Singleton head-field set for one bill type: the paid-amount key is payamount and the
 * encash-amount key is approveamount, with getInstance the only access path.
 */
package kd.fi.er.common.field.head;

import kd.sdk.annotation.SdkDeprecated;

public class ApplyPayBillHeadFields extends BillHeadFields {

    private static BillHeadFields instance = new ApplyPayBillHeadFields();

    private ApplyPayBillHeadFields() {}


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
