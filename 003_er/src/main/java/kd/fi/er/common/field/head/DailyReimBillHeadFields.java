/*
 * Shared singleton whose encash-amount key is payamount and paid-amount key is payedamount;
 * getInstance returns the concrete type rather than BillHeadFields.
 */
package kd.fi.er.common.field.head;

import kd.sdk.annotation.SdkDeprecated;

/**
 *  日常报销单-冲销字段
 */
public class DailyReimBillHeadFields extends BillHeadFields {

    private static DailyReimBillHeadFields instance = new DailyReimBillHeadFields();


    private DailyReimBillHeadFields(){}


    @Override
    protected String getPayedAmtFiledName() {
        return "payedamount";
    }

    @Override
    protected String getEncashAmtFiledName() {
        return "payamount";
    }

    @SdkDeprecated
    public static DailyReimBillHeadFields getInstance(){
        return instance;
    }

}
