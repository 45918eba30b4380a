/*
 * Single shared instance reachable only through getInstance, mapping the paid-amount key to
 * payamount and the encash-amount key to approveamount.
 */
package kd.fi.er.common.field.head;

import kd.sdk.annotation.SdkDeprecated;

public class DailyLoanBillHeadFields extends BillHeadFields {

    private static BillHeadFields instance = new DailyLoanBillHeadFields();

    private DailyLoanBillHeadFields() {}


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
