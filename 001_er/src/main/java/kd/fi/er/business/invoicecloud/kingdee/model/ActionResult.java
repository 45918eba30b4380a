/*
 * Holds the outcome of one invoice cloud call: the raw response text plus the parse flag, response
 * code, error code and parse error that the caller fills in. isSuccess combines the parse flag
 * with ActionCode.isSuccess on the error code and response code. A parsed response therefore still
 * counts as failed when ActionCode rejects its codes.
 */
package kd.fi.er.business.invoicecloud.kingdee.model;

/**
 * 发票云接口调用结果：原始响应、是否解析成功、响应码（responseCode）、错误码（errcode）及解析错误信息。
 * 调用成功指响应已解析且响应码、错误码为成功（200、"0000"）
 */
public class ActionResult {

    /**
     * 发票云响应的原始字符串
     */
    private String result;

    /**
     * 响应是否解析成功
     */
    private boolean success;

    /**
     * 响应码
     */
    private int responseCode;

    /**
     * 错误码
     */
    private String errorCode;

    /**
     * 解析错误信息
     */
    private String errorStr;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    /**
     * 响应已解析，且响应码、错误码为成功
     */
    public boolean isSuccess() {
        // The && short-circuits, so when the parse flag is false ActionCode is never consulted. An
        // unparsed response whose errorCode is still null never reaches that check.
        return success && ActionCode.isSuccess(errorCode, responseCode);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorStr() {
        return errorStr;
    }

    public void setErrorStr(String errorStr) {
        this.errorStr = errorStr;
    }

    /**
     * Prints the raw parse flag, not isSuccess, so a logged success=true can still belong to a
     * call that isSuccess treats as failed.
     */
    @Override
    public String toString() {
        return "ActionResult{" +
                "success=" + success +
                ", responseCode=" + responseCode +
                ", errorCode=" + errorCode +
                ", errorStr=" + errorStr +
                ", result=" + result +
                '}';
    }
}
