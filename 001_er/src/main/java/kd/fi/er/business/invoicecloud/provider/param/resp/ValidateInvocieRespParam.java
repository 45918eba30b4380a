/*
 * Holds the result of validating an invoice: a pass flag, a message and the invoice data as an
 * InvoiceVO. The fields are plain storage. isPass starts false, so a result that was never set
 * reads as not passed.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 验证发票的响应参数类
 */
public class ValidateInvocieRespParam {
    /**
     * 是否通过
     */
    private boolean isPass;

    /**
     * 错误信息
     */
    private String msg;

    /**
     * java版的单据数据
     */
    private InvoiceVO invoiceVO;

    public boolean isPass() {
        return isPass;
    }

    @SdkDeprecated
    public void setPass(boolean pass) {
        isPass = pass;
    }

    public String getMsg() {
        return msg;
    }

    @SdkDeprecated
    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Null until setInvoiceVO is called.
     */
    public InvoiceVO getInvoiceVO() {
        return invoiceVO;
    }

    @SdkDeprecated
    public void setInvoiceVO(InvoiceVO invoiceVO) {
        this.invoiceVO = invoiceVO;
    }
}
