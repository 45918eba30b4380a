/*
 * Shared instance returned by getInstance whose paid-amount key is payamount and encash-amount key
 * is encashamount; the private constructor prevents other instances.
 */
package kd.fi.er.common.field.head;

import kd.sdk.annotation.SdkDeprecated;

public class TripReimBillHeadFields extends BillHeadFields {

    private static BillHeadFields instance = new TripReimBillHeadFields();

    private TripReimBillHeadFields() {
    }

    @Override
    protected String getPayedAmtFiledName() {
        return "payamount";
    }

    @Override
    protected String getEncashAmtFiledName() {
        return "encashamount";
    }

    @SdkDeprecated
    public static BillHeadFields getInstance() {
        return instance;
    }
}
