/*
 * Maps parameter values to display modes; get scans all constants in order.
 */
package kd.fi.er.common.sysparam;

/**
 * 往来单位显示方式参数（unitshowtypes）
 */
public enum UnitShowTypeEnum {
    /** 抬头单位 */
    HEAD("1");

    private final String value;

    UnitShowTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按参数值取显示方式，未知值为null
     */
    public static UnitShowTypeEnum get(String value) {
        for (UnitShowTypeEnum type : values()) {
            // Calls equals on the constant's own value, so a null argument returns null instead of
            // throwing; only "1" matches HEAD.
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
