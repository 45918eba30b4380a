/*
 * Names the two steps of a cashier payment log, each with its code text.
 */
package kd.fi.er.common.enums;

/**
 * 出纳集成付款日志的步骤：保存反写结果、调用反写后处理。
 */
public enum PayLogEnum {
    SAVE("save"),
    INVOKE("invoke");

    private final String code;

    PayLogEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
