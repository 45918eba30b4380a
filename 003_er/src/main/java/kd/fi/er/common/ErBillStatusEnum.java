/*
 * Nine bill states named A to I, each holding a display label that its own private helper loads
 * through ResManager.loadKDString. getValue returns that label, and getEnum turns a constant name
 * back into its constant.
 */
package kd.fi.er.common;

import kd.bos.dataentity.resource.ResManager;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 【费用】单据状态常用公共类，废弃
 */
@SdkDeprecated
public enum ErBillStatusEnum {
    /**
     * The labels come from static methods rather than static fields, because enum constants are
     * built before the enum's other static fields are initialized; each label is loaded once here
     * and never refreshed.
     */
    A(getA()),
    B(getB()),
    C(getC()),
    D(getD()),
    E(getE()),
    F(getF()),
    G(getG()),
    H(getH()),
    I(getI());

    private String value;

    /**
     * The arguments are the Chinese text, a resource key numbered 0 to 8 in constant order, and
     * the resource project fi-er-common.
     */
    private static String getA() {
        return ResManager.loadKDString("暂存", "ErBillStatusEnum_0", "fi-er-common", new Object[0]);
    }

    private static String getB() {
        return ResManager.loadKDString("已提交", "ErBillStatusEnum_1", "fi-er-common", new Object[0]);
    }

    private static String getC() {
        return ResManager.loadKDString("审核中", "ErBillStatusEnum_2", "fi-er-common", new Object[0]);
    }

    private static String getD() {
        return ResManager.loadKDString("审核未通过", "ErBillStatusEnum_3", "fi-er-common", new Object[0]);
    }

    private static String getE() {
        return ResManager.loadKDString("审核通过", "ErBillStatusEnum_4", "fi-er-common", new Object[0]);
    }

    private static String getF() {
        return ResManager.loadKDString("等待付款", "ErBillStatusEnum_5", "fi-er-common", new Object[0]);
    }

    private static String getG() {
        return ResManager.loadKDString("已付款", "ErBillStatusEnum_6", "fi-er-common", new Object[0]);
    }

    private static String getH() {
        return ResManager.loadKDString("废弃", "ErBillStatusEnum_7", "fi-er-common", new Object[0]);
    }

    private static String getI() {
        return ResManager.loadKDString("关闭", "ErBillStatusEnum_8", "fi-er-common", new Object[0]);
    }

    public String getValue() {
        return this.value;
    }

    ErBillStatusEnum(String value) {
        this.value = value;
    }

    public static ErBillStatusEnum getEnum(String value) {
        for (ErBillStatusEnum e : ErBillStatusEnum.values()) {
            // Matches the constant name, not the label: getEnum("C") returns C, while a label,
            // null or any other text falls through to the exception below.
            if (e.toString().equals(value)) {
                return e;
            }
        }
        throw new RuntimeException(ErBillStatusEnum.class.getName() + "error value:" + value);
    }
}
