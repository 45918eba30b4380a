/*
 * Maps settlement kinds to string codes; MONTH_SETTLEMENT has ordinal 0 but code "2", so ordinal()
 * and getCode disagree.
 */
package kd.fi.er.common;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 结算方式
 */
public enum SettlementTypeEnum {
    MONTH_SETTLEMENT("2"),
    CASH_PAYMENT("1");

    private String code;

    SettlementTypeEnum(String code) {
        this.code = code;
    }
    @SdkDeprecated
    public String getCode() {
        return code;
    }
}
