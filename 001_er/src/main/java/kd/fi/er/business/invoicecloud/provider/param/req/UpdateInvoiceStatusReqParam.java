/*
 * Holds the request for updating invoice status on a bill. It gathers the bill identity, the
 * target InvoiceStatusEnum value, invoice serial numbers, a ticket cache string, cover print data,
 * creator details, organisation and reimbursement ids, smart-ticket app data and attachment ids.
 * Nothing here is computed. Each getter returns exactly what its setter stored, and fields that
 * were never set read as null.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.model.AWSInvoiceData;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 更新发票状态的请求参数
 */
public class UpdateInvoiceStatusReqParam {
    /**
     * 单据id
     */
    private String billId;

    /**
     * 单据编号
     */
    private String billNumber;
    /**
     * 发票状态
     */
    private InvoiceStatusEnum invoiceStatus;
    /**
     * 序列号集合
     */
    private List<String> serialNos;
    /**
     * 点击时的票据缓存。发票局部（有删减）/全局更新使用
     */
    private String ticketParam;
    /**
     * 认证企业税号 用户无法操作时必填
     */
    private String taxRegNum;

    /**
     * 打印封面的base64格式，如有需要上传到云盘
     */
    private String coverBase64;
    /**
     * 打印封面的文件类型，如有需要上传到云盘
     */
    private String coverFileType;

    /**
     * 打印封面编号
     */
    private String coverNumber;


    /**
     * 创建人id
     */
    private String creatorId;

    /**
     * 创建人
     */
    private String creatorName;


    /**
     * 创建人手机号
     */
    private String creatorPhone;


    /**
     * 创建人邮箱
     */
    private String creatorEmail;

    /**
     * 报销单业务组织id
     */
    private Long orgId;

    /**
     * 报销单Id
     */
    private String reimbursingId;
    /**
     * 智能理票的appId，传参使用。
     */
    private String appId;

    /**
     * 发票云智能理票数据，智能理票使用
     */
    private List<AWSInvoiceData> invoiceData;


    /**
     * Jackson skips this field in both directions, so a request read from JSON has
     * billOperationInfo null until setBillOperationInfo is called on the object.
     */
    @JsonIgnore
    private BillOperationInfo billOperationInfo;

    /**
     * 附件fid，多个,分割
     */
    private String attachmentFids;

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

    /**
     * Returns the enum constant as it was set, or null when no status was given.
     */
    public InvoiceStatusEnum getInvoiceStatus() {
        return invoiceStatus;
    }

    @SdkDeprecated
    public void setInvoiceStatus(InvoiceStatusEnum invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    @SdkDeprecated
    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    /**
     * A raw string that this class never parses, so its format is fixed only by the code that
     * builds it and the code that reads it.
     */
    public String getTicketParam() {
        return ticketParam;
    }

    @SdkDeprecated
    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    @SdkDeprecated
    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    /**
     * Holds the cover as Base64 text rather than bytes. coverFileType is set separately, and
     * nothing here checks that the two agree.
     */
    public String getCoverBase64() {
        return coverBase64;
    }

    @SdkDeprecated
    public void setCoverBase64(String coverBase64) {
        this.coverBase64 = coverBase64;
    }

    public String getCoverFileType() {
        return coverFileType;
    }

    @SdkDeprecated
    public void setCoverFileType(String coverFileType) {
        this.coverFileType = coverFileType;
    }

    public String getCoverNumber() {
        return coverNumber;
    }

    @SdkDeprecated
    public void setCoverNumber(String coverNumber) {
        this.coverNumber = coverNumber;
    }

    public String getCreatorId() {
        return creatorId;
    }

    @SdkDeprecated
    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    @SdkDeprecated
    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorPhone() {
        return creatorPhone;
    }

    public void setCreatorPhone(String creatorPhone) {
        this.creatorPhone = creatorPhone;
    }

    public String getCreatorEmail() {
        return creatorEmail;
    }

    public void setCreatorEmail(String creatorEmail) {
        this.creatorEmail = creatorEmail;
    }

    public String getReimbursingId() {
        return reimbursingId;
    }

    @SdkDeprecated
    public void setReimbursingId(String reimbursingId) {
        this.reimbursingId = reimbursingId;
    }

    /**
     * Boxed Long: an organisation that was never set reads as null rather than 0.
     */
    public Long getOrgId() {
        return orgId;
    }

    @SdkDeprecated
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    @SdkDeprecated
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Returns the stored list reference itself, so edits to the returned list change this
     * request's data.
     */
    public List<AWSInvoiceData> getInvoiceData() {
        return invoiceData;
    }

    @SdkDeprecated
    public void setInvoiceData(List<AWSInvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public BillOperationInfo getBillOperationInfo() {
        return billOperationInfo;
    }

    @SdkDeprecated
    public void setBillOperationInfo(BillOperationInfo billOperationInfo) {
        this.billOperationInfo = billOperationInfo;
    }

    /**
     * Several file ids arrive in one comma-separated string, and splitting is left to whoever
     * reads the value; for example "a1,b2" stays a single String here.
     */
    public String getAttachmentFids() {
        return attachmentFids;
    }

    public void setAttachmentFids(String attachmentFids) {
        this.attachmentFids = attachmentFids;
    }
}
