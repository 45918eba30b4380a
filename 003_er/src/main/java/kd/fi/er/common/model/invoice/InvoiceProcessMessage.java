/*
 * Holds one invoice processing result as a message string and a level string. The no-argument
 * constructor leaves both null for setters to fill; the two-argument form sets them together.
 */
package kd.fi.er.common.model.invoice;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票处理结果信息
 */
public class InvoiceProcessMessage {
    /**
     * 错误信息
     */
    private String message;
    /**
     * 错误级别
     */
    private String level;

    public InvoiceProcessMessage() {
    }

    /**
     * Takes the message first and then the level; both are strings, so swapped arguments still
     * compile.
     */
    public InvoiceProcessMessage(String message, String level) {
        this.message = message;
        this.level = level;
    }

    @SdkDeprecated
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @SdkDeprecated
    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
