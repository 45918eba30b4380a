/*
 * Holds the error code and description returned when editing an overseas invoice. Both start null,
 * and success is decided by whoever compares errcode.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

/**
 * XH编辑发票响应：errcode为"0000"表示成功
 */
public class XHEditInvoiceResp {

    /**
     * 错误编码
     */
    private String errcode;

    /**
     * 错误描述
     */
    private String description;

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
}
