/*
 * Holds the parameters for showing an invoice iframe in a WeChat mini program: tax registration
 * number, bill id, bill number, owning organisation and invoice serial numbers. These are the same
 * five fields that ShowInvoiceUrlReqParam lists first. This class has no mode or expense relevance
 * field and does no checking of its own.
 */
package kd.fi.er.business.invoicecloud.provider.param.resp;

import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 生成iframe的url请求参数
 */
public class WeChatMiniProgramShowInvoiceIframeReqParam {
    /**
     * 租户识别号
     */
    private String taxRegNum;
    /**
     * 单据id
     */
    private String billId;
    /**
     * 序列号集合
     */
    private List<String> serialNos;

    /**
     * 星瀚挂载流程编码
     */
    private String billNumber;

    /**
     * 单据所属组织
     */
    private Long orgId;

    public String getTaxRegNum() {
        return taxRegNum;
    }

    @SdkDeprecated
    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this object.
     */
    public List<String> getSerialNos() {
        return serialNos;
    }

    @SdkDeprecated
    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getBillId() {
        return billId;
    }

    @SdkDeprecated
    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    @SdkDeprecated
    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    @SdkDeprecated
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
