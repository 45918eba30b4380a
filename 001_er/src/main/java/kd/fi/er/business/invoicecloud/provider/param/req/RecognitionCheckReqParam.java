/*
 * Request for recognizing and verifying an invoice file. The download URL and file type locate the
 * file, and orgId picks the organization. verifyFlag, billType and companyInfo are optional
 * extras. companyInfo reuses UpdateInvoiceStatusParam.CompanyInfo, so its entries follow that
 * class's shape.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.util.List;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;

/**
 * 识别查验发票请求参数：文件下载地址及类型、组织，可选查验标识、单据类型与企业信息
 */
public class RecognitionCheckReqParam {

    /**
     * 文件下载地址
     */
    private String fileDownUrl;

    /**
     * 文件类型
     */
    private String fileType;

    /**
     * 组织id
     */
    private Long orgId;

    /**
     * 是否查验（1查验）
     */
    private String verifyFlag;

    /**
     * 单据类型（实体标识）
     */
    private String billType;

    /**
     * 企业信息（税号、名称）
     */
    private List<UpdateInvoiceStatusParam.CompanyInfo> companyInfo;

    public String getFileDownUrl() {
        return fileDownUrl;
    }

    public void setFileDownUrl(String fileDownUrl) {
        this.fileDownUrl = fileDownUrl;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Long getOrgId() {
        return orgId;
    }

    /**
     * orgId is boxed, so null means no organization was given.
     */
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getVerifyFlag() {
        return verifyFlag;
    }

    /**
     * verifyFlag is a String rather than a boolean; any value other than the one meaning verify is
     * passed along unchanged.
     */
    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public List<UpdateInvoiceStatusParam.CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    /**
     * The list is stored by reference without copying, and both null and an empty list are kept as
     * given.
     */
    public void setCompanyInfo(List<UpdateInvoiceStatusParam.CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }
}
