/*
 * Response of the delete-voucher call, made of an error code and a description. The no-argument
 * constructor leaves both null until the setters fill them; the two-argument constructor builds a
 * complete response in one step.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

/**
 * 通知发票云删除凭证的响应：errcode为"0000"表示成功，description为描述
 */
public class DeleteVoucherResp {

    /**
     * 错误编码
     */
    private String errcode;

    /**
     * 错误描述
     */
    private String description;

    public DeleteVoucherResp() {
    }

    /**
     * Takes both values as given, for example errcode "0000" with a description for a success
     * reply.
     */
    public DeleteVoucherResp(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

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
