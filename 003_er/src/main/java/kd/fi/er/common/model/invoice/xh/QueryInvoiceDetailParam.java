/*
 * Carries the request values for an invoice-detail query. These are the bill type, bill id, entity
 * id, source, org id, invoice serial numbers and a list of company tax-number/name pairs. It is a
 * plain holder with getters and setters; callers fill it and hand it on, and nothing here checks
 * or combines the values.
 */
package kd.fi.er.common.model.invoice.xh;

import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 调用小慧接口时的入参
 */

public class QueryInvoiceDetailParam {
    /**
     * 单据类型
     */
    private String billType;
    /**
     * 单据ID
     */
    private String billId;
    /**
     * 单据标识
     */
    private String entityId;

    /**
     * 来源，默认为4
     */
    private String resource = "4";

    /**
     * 公司编码
     */
    private String orgId;

    /**
     * 发票序号
     */
    private List<String> serialNos;

    /**
     * 公司信息
     */
    private List<CompanyInfo> companyInfo;

    public String getBillType() {
        return billType;
    }

    @SdkDeprecated
    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillId() {
        return billId;
    }

    @SdkDeprecated
    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getEntityId() {
        return entityId;
    }

    @SdkDeprecated
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /**
     * Returns "4" unless setResource has replaced it, because the field is initialised with that
     * value.
     */
    public String getResource() {
        return resource;
    }

    /**
     * Overwrites the "4" default; passing null leaves the source unset rather than restoring "4".
     */
    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getOrgId() {
        return orgId;
    }

    @SdkDeprecated
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /**
     * Returns the list exactly as stored, so it is null until setSerialNos is called.
     */
    public List<String> getSerialNos() {
        return serialNos;
    }

    @SdkDeprecated
    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    /**
     * Returns null until setCompanyInfo has been called.
     */
    public List<CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    @SdkDeprecated
    public void setCompanyInfo(List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    /**
     * One company entry inside companyInfo, pairing a tax number with a name; both stay null until
     * their setters are called.
     */
    public static class CompanyInfo{
        private String taxNo;
        private String name;

        public String getTaxNo() {
            return taxNo;
        }

        @SdkDeprecated
        public void setTaxNo(String taxNo) {
            this.taxNo = taxNo;
        }

        public String getName() {
            return name;
        }

        @SdkDeprecated
        public void setName(String name) {
            this.name = name;
        }
    }

}
