/*
 * Shared instance returned by getInstance; here payamount is the encash-amount key while
 * payedamount holds the paid-amount key.
 */
package kd.fi.er.common.field.head;

import kd.sdk.annotation.SdkDeprecated;

public class PublicReimBillHeadFields extends BillHeadFields {

    private static BillHeadFields instance = new PublicReimBillHeadFields();

    private PublicReimBillHeadFields() {}



    @Override
    protected String getPayedAmtFiledName() {
        return "payedamount";
    }

    @Override
    protected String getEncashAmtFiledName() {
        return "payamount";
    }

    @SdkDeprecated
    public static BillHeadFields getInstance(){
        return instance;
    }



}
