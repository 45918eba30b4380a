/*
 * Car-use types for orders and statements. Each constant pairs the code stored in vehicletype with
 * a multilingual display name, and getVaule maps a stored code back to its constant.
 */
package kd.fi.er.common;

import kd.fi.er.common.enums.MultiLangEnumBridge;

/**
 * 用车类型：订单与对账单的vehicletype按编码保存，展示时换成名称
 */
public enum CarTypeEnum {
    TRAVEL("1", new MultiLangEnumBridge("差旅用车", "CarTypeEnum_0", "fi-er-common")),
    DAILY("2", new MultiLangEnumBridge("日常用车", "CarTypeEnum_1", "fi-er-common")),
    OVERTIME("3", new MultiLangEnumBridge("加班用车", "CarTypeEnum_2", "fi-er-common")),
    HOVERTIME("4", new MultiLangEnumBridge("节假日加班用车", "CarTypeEnum_3", "fi-er-common"));

    private final String code;
    private final MultiLangEnumBridge value;

    CarTypeEnum(String code, MultiLangEnumBridge value) {
        this.code = code;
        this.value = value;
    }

    public String getCode() {
        return code;
    }

    public MultiLangEnumBridge getValue() {
        return value;
    }

    /**
     * 按编码取用车类型，未知编码为null
     */
    public static CarTypeEnum getVaule(String code) {
        // Does a linear scan of the four constants and compares by exact string equality, so "3"
        // gives OVERTIME; a null or unknown code, or " 3" with spaces, gives null.
        for (CarTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }
}
