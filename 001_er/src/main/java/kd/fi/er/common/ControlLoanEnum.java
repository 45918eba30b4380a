/*
 * Values of the loan-control parameter; getType gives the stored string code.
 */
package kd.fi.er.common;

/**
 * 借款控制参数（controlloan）的取值
 */
public enum ControlLoanEnum {
    /** 不管控 */
    NO_CONTROL("0"),
    /** 按个人管控：有未还借款不允许再借 */
    APPLIER_CONTROL("1"),
    /** 按个人、费用项目管控 */
    APPLIER_ITEM_CONTROL("2");

    /**
     * Stored code compared with the controlloan parameter: "0", "1" or "2".
     */
    private final String type;

    ControlLoanEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
