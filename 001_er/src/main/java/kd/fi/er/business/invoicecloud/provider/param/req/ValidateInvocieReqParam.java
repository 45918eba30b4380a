/*
 * Holds the request for validating one invoice. It carries the invoicing company id, a bill id
 * given as a String, the tax registration number and a single serial number. It also carries an
 * entity name and a numeric bill id, which the field comments exclude from bill validation. Values
 * pass through the getters unchanged, and unset fields read as null.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 验证发票的请求参数类
 */
@SdkDeprecated
public class ValidateInvocieReqParam {
    /**
     * 开票公司Id，新发票公司
     */
    private Long invoiceCompanyId;
    /**
     * 单据id
     */
    private String billId;
    /**
     * 租户识别号
     */
    private String taxRegNum;
    /**
     * 序列号
     */
    private String serialNo;

    /**
     * 单据实体标识(单据校验除外)
     */
    private String entityName;

    /**
     * 单据id(单据校验除外)
     */
    private Long realBillId;

    public Long getInvoiceCompanyId() {
        return invoiceCompanyId;
    }

    public void setInvoiceCompanyId(Long invoiceCompanyId) {
        this.invoiceCompanyId = invoiceCompanyId;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * realBillId is a Long while billId is a String; they are separate fields, and nothing here
     * keeps them in step.
     */
    public Long getRealBillId() {
        return realBillId;
    }

    public void setRealBillId(Long realBillId) {
        this.realBillId = realBillId;
    }
}
