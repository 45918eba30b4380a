/*
 * Request body for changing the reimbursement status of the invoices bound to a bill. It
 * identifies the bill both by number and by a key of entity and bill id, sets the target status
 * and control parameter, and lists the invoices as AWSInvoiceData. It can also carry a cover page
 * (number, file type, base64 content), creator and reimburser details, a source and attachment
 * ids. Every field is a String or a list with no default, so anything left unset stays null.
 */
package kd.fi.er.business.invoicecloud.provider.param.std;

import java.util.List;

import kd.fi.er.business.invoicecloud.model.AWSInvoiceData;

/**
 * 发票云修改发票状态（报销状态）的请求参数
 */
public class UpdateInvoiceStatusStdReqParam {

    /**
     * 单据编号
     */
    private String billNumber;

    /**
     * 单据标识：实体_单据id
     */
    private String bxd_key;

    /**
     * 发票状态
     */
    private String invoiceStatus;

    /**
     * 发票管控参数
     */
    private String ticketParam;

    /**
     * 发票
     */
    private List<AWSInvoiceData> invoiceData;

    /**
     * 封面编号
     */
    private String coverNumber;

    /**
     * 封面文件类型
     */
    private String coverFileType;

    /**
     * 封面文件（base64）
     */
    private String coverBase64;

    /**
     * 创建人id
     */
    private String creatorId;

    /**
     * 创建人名称
     */
    private String creatorName;

    /**
     * 创建人邮箱
     */
    private String creatorEmail;

    /**
     * 创建人电话
     */
    private String creatorPhone;

    /**
     * 报销人id
     */
    private String reimbursingId;

    /**
     * 来源
     */
    private String resource;

    /**
     * 附件id
     */
    private String attachmentFids;

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBxd_key() {
        return bxd_key;
    }

    /**
     * The underscore is part of the getter and setter names. Bean-based JSON mappers such as
     * fastjson take the property name from these accessors, so renaming them changes the key that
     * is sent.
     */
    public void setBxd_key(String bxd_key) {
        this.bxd_key = bxd_key;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }

    public List<AWSInvoiceData> getInvoiceData() {
        return invoiceData;
    }

    /**
     * The list is stored by reference, so items added to the caller's list after this call are
     * included.
     */
    public void setInvoiceData(List<AWSInvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public String getCoverNumber() {
        return coverNumber;
    }

    public void setCoverNumber(String coverNumber) {
        this.coverNumber = coverNumber;
    }

    public String getCoverFileType() {
        return coverFileType;
    }

    public void setCoverFileType(String coverFileType) {
        this.coverFileType = coverFileType;
    }

    public String getCoverBase64() {
        return coverBase64;
    }

    /**
     * Holds the whole cover file as base64 text, which is about four thirds of the file's size; a
     * 300 KB cover becomes roughly 400 KB of string.
     */
    public void setCoverBase64(String coverBase64) {
        this.coverBase64 = coverBase64;
    }

    public String getCreatorId() {
        return creatorId;
    }

    /**
     * creatorId is a String here, while ReqParamBean holds it as a Long, so copying between the
     * two needs a conversion, and a null Long has to be handled first.
     */
    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorEmail() {
        return creatorEmail;
    }

    public void setCreatorEmail(String creatorEmail) {
        this.creatorEmail = creatorEmail;
    }

    public String getCreatorPhone() {
        return creatorPhone;
    }

    public void setCreatorPhone(String creatorPhone) {
        this.creatorPhone = creatorPhone;
    }

    public String getReimbursingId() {
        return reimbursingId;
    }

    public void setReimbursingId(String reimbursingId) {
        this.reimbursingId = reimbursingId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getAttachmentFids() {
        return attachmentFids;
    }

    /**
     * A single String, so several attachment ids must already be joined into one value before they
     * are set.
     */
    public void setAttachmentFids(String attachmentFids) {
        this.attachmentFids = attachmentFids;
    }
}
