/*
 * Expense-item field keys, and an enum that maps a stored code for the reimbursement-amount
 * control method to its constant.
 */
package kd.fi.er.common.constant;

import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public class ErExpenseItemConstant {

    /**
     * Unlike the keys below, this is not final, so an assignment anywhere changes it for all
     * readers.
     */
    public static String OFFSET = "offset";//是否冲销
    public static final String IS_REIMBURSE_AMOUNT_CTL = "isreimburseamountctl";//是否报销额度管控
    public static final String REIMBURSEAMOUNTCTLMETHOD = "reimburseamountctlmethod";//报销额度管控方式

    public enum ReimburseAmountCtlMethod {
        Accumulative("A"),//累计额度
        Monthly("B"),//自然月
        MonthlyAndIndex("D"), //旧版自然月（含自然月指数）
        Yearly("C"),//自然年
        Quarterly("E");//自然季度

        private String value;

        ReimburseAmountCtlMethod(String value) {
            this.value = value;
        }

        @SdkDeprecated
        public String getValue() {
            return value;
        }

        @SdkDeprecated
        public static ReimburseAmountCtlMethod getEnumByValue(String value) {
            // "D" is rewritten to "B" first, so "D" yields Monthly and MonthlyAndIndex is never
            // returned; a null value throws NullPointerException here.
            if (value.equals("D")) {
                value = "B";
            }
            ReimburseAmountCtlMethod[] values = ReimburseAmountCtlMethod.values();
            for (ReimburseAmountCtlMethod reimburseAmountCtlMethod : values) {
                if (StringUtils.equals(value, reimburseAmountCtlMethod.getValue())) {
                    return reimburseAmountCtlMethod;
                }
            }
            // Any unmatched code falls back to Accumulative, never to null.
            return Accumulative;
        }
    }
}
