/*
 * Meal scenes on meal applications. Each constant pairs an integer code with a localized display
 * name.
 */
package kd.fi.er.common;

import kd.fi.er.common.enums.MultiLangEnumBridge;

/**
 * 用餐场景（用餐申请单 dinnerscene）
 */
public enum MealSceneEnum {

    /**
     * Codes 1 to 3 are compared as ints, unlike the string codes of the other enums here.
     */
    WORK_DINNER(1, new MultiLangEnumBridge("工作餐", "MealSceneEnum_0", "fi-er-common")),
    GROUP_DINNER(2, new MultiLangEnumBridge("团建餐", "MealSceneEnum_1", "fi-er-common")),
    /**
     * 出差用餐，差旅报销只取此场景的用餐订单
     */
    BUSSINESS_DINNER(3, new MultiLangEnumBridge("出差餐", "MealSceneEnum_2", "fi-er-common"));

    private final int code;
    private final MultiLangEnumBridge bridge;

    MealSceneEnum(int code, MultiLangEnumBridge bridge) {
        this.code = code;
        this.bridge = bridge;
    }

    public int getCode() {
        return code;
    }

    /**
     * Calls loadKDString on each call, so the name follows the language in force at that moment
     * rather than a cached string.
     */
    public String getValue() {
        return bridge.loadKDString();
    }
}
