package kd.fi.er.common.model.invoice;

/**
 * 发票查验状态（发票分录 ie_validatest、发票云 checkStatus 的取值）
 */
public enum CheckStatus {
    //未查验
    UNCHECK("0"),
    //查验通过
    OK("1"),
    //查验不通过
    NOT_OK("2");

    private final String value;

    CheckStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
