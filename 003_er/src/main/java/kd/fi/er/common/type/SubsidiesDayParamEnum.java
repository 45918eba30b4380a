/*
 * Gives the subsidy-day calculation modes integer codes 0, 1 and 2 through getValue.
 */
package kd.fi.er.common.type;

import kd.sdk.annotation.SdkDeprecated;

public enum SubsidiesDayParamEnum {

    /** 正常单据日期控制 */
    NORMAL_CONTROL(0),

    /** 出发日多一天 */
    ADD_ONE_CONTROL(1),

    ADD_HALF_CONTROL(2);

    private int value;
    SubsidiesDayParamEnum(int value) {
        this.value = value;
    }

    @SdkDeprecated
    public int getValue() {
        return value;
    }
}
