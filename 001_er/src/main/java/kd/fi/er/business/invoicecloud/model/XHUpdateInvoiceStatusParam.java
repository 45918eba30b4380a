/*
 * Carries the request for updating the status of invoices tied to an expense bill. It holds the
 * bill's identity and ownership fields, the invoice, attachment and company-header lists, the
 * cover data, a flag allowing repeated invoices, and an open extension map. Every field is a plain
 * property read and written through getters and setters, with no checks. All setters carry
 * @SdkDeprecated except setIsAllowRepeat, setAttachData and setUpdateAttachRelation. resource
 * starts at "4" and isAllowRepeat at false until a caller changes them.
 */
package kd.fi.er.business.invoicecloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.common.model.invoice.xh.AttachData;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 更新发票状态请求参数。
 *
 */
public class XHUpdateInvoiceStatusParam implements Serializable {

    /**
     * 报销单据类型。
     */
    private String billType;

    /**
     * 报销单据编号。
     */
    private String billNo;

    /**
     * 报销单据内码。
     */
    private String billId;

    /**
     * 报销单据实体标识。
     */
    private String entityId;

    /**
     * 报销单据查看界面。
     */
    private String viewPage;

    /**
     * 所属应用ID。
     */
    private String appId;

    /**
     * 来源渠道。
     */
    private String resource = "4";

    /**
     * 所属组织。
     */
    private String orgId;

    /**
     * 单据状态。
     */
    private String status;

    /**
     * 报销人标识。
     */
    private String billUser;

    /**
     * 发票查验方式。
     */
    private String verifyFlag;

    /**
     * 更新票夹关联
     */
    private String updateAttachRelation;

    /**
     * 发票集合。
     */
    private List<XHInvoiceData> invoiceData;

    /**
     * 附件信息集合。
     */
    private List<AttachData> attachData;

    /**
     * 公司抬头信息集合。
     */
    private List<UpdateInvoiceStatusParam.CompanyInfo> companyInfo;

    /**
     * 封面数据。
     */
    private UpdateInvoiceStatusParam.CoverData coverData;
    
    /**
     * 是否允许发票重复。
     */
    @JsonProperty("isAllowRepeat")
    private boolean isAllowRepeat;
    
    
    /**
     * 扩展参数。
     */
    private Map<String, Object> extParamMap = new HashMap<>();

    /**
     * extParamMap has no setter and starts as an empty HashMap, so this never returns null.
     * Callers fill extension parameters by putting entries into the returned map itself, which
     * changes this object's state directly.
     */
    public Map<String, Object> getExtParamMap() {
        return extParamMap;
    }

    public boolean getIsAllowRepeat() {
      return isAllowRepeat;
    }

    public void setIsAllowRepeat(boolean isAllowRepeat) {
      this.isAllowRepeat = isAllowRepeat;
    }

    public String getBillType() {
        return billType;
    }

    @SdkDeprecated
    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillNo() {
        return billNo;
    }

    @SdkDeprecated
    public void setBillNo(String billNo) {
        this.billNo = billNo;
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

    public String getViewPage() {
        return viewPage;
    }

    @SdkDeprecated
    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }

    public String getAppId() {
        return appId;
    }

    @SdkDeprecated
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Returns "4" unless setResource replaced it. A setResource(null) call makes this return null,
     * because the setter does not check its input.
     */
    public String getResource() {
        return resource;
    }

    @SdkDeprecated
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

    public String getStatus() {
        return status;
    }

    @SdkDeprecated
    public void setStatus(String status) {
        this.status = status;
    }

    public String getBillUser() {
        return billUser;
    }

    @SdkDeprecated
    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    public String getVerifyFlag() {
        return verifyFlag;
    }

    @SdkDeprecated
    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    /**
     * CompanyInfo and CoverData are nested types of UpdateInvoiceStatusParam, so this request
     * reuses the company-header and cover structures of that class.
     */
    public List<UpdateInvoiceStatusParam.CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    @SdkDeprecated
    public void setCompanyInfo(List<UpdateInvoiceStatusParam.CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    public UpdateInvoiceStatusParam.CoverData getCoverData() {
        return coverData;
    }

    @SdkDeprecated
    public void setCoverData(UpdateInvoiceStatusParam.CoverData coverData) {
        this.coverData = coverData;
    }

    /**
     * Returns the stored list itself, not a copy, so changes to it show up in this request. The
     * value is null until setInvoiceData is called.
     */
    public List<XHInvoiceData> getInvoiceData() {
        return invoiceData;
    }

    @SdkDeprecated
    public void setInvoiceData(List<XHInvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public List<AttachData> getAttachData() {
        return attachData;
    }

    public void setAttachData(List<AttachData> attachData) {
        this.attachData = attachData;
    }

    public String getUpdateAttachRelation() {
        return updateAttachRelation;
    }

    public void setUpdateAttachRelation(String updateAttachRelation) {
        this.updateAttachRelation = updateAttachRelation;
    }
}
