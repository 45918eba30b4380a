/*
 * One instance, created at class initialization and handed out by getInstance, mapping the
 * paid-amount key to payamount and the encash-amount key to encashamount.
 */
package kd.fi.er.common.field.head;

import kd.sdk.annotation.SdkDeprecated;

public class TripReqBillHeadFields extends BillHeadFields {

    private static BillHeadFields instance = new TripReqBillHeadFields();

    private TripReqBillHeadFields() {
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
