/*
 * Holds two comment codes as strings; the static getters return a constant's code without the
 * caller naming the constant.
 */
package kd.fi.er.common.enums;

/**
 * 注释编码
 */
public enum CommentEnum {
    COMMENT_10000("10000"),
    COMMENT_10002("10002");

    private final String code;

    CommentEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns COMMENT_10000's code string, the same value as COMMENT_10000.getCode().
     */
    public static String getCode10000() {
        return COMMENT_10000.getCode();
    }

    public static String getCode10002() {
        return COMMENT_10002.getCode();
    }
}
