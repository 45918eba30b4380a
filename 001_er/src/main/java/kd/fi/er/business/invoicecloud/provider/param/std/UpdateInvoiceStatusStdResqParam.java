/*
 * Response of the status-change call. responseCode is a primitive int that reads 0 when the
 * response never set it, while errcode and description stay null in that case.
 */
package kd.fi.er.business.invoicecloud.provider.param.std;

/**
 * 发票云修改发票状态的响应：errcode为"0000"表示成功，responseCode为403且errcode为"1300"表示token失效
 */
public class UpdateInvoiceStatusStdResqParam {

    /**
     * 错误编码
     */
    private String errcode;

    /**
     * 错误描述
     */
    private String description;

    /**
     * 响应码
     */
    private int responseCode;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Read together with errcode: a 403 means an expired token only when errcode is "1300".
     */
    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
