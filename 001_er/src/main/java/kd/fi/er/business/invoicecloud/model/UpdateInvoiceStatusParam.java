/*
 * Request object used to update invoice status for a bill. It identifies the bill by type, number,
 * id, entity, page, app, source, org, status and user. It also carries a verify flag, the
 * per-invoice InvoiceData list, company tax identities, the bill operation, attachment file ids
 * and an optional cover document. The constructor creates an empty extension map that callers fill
 * through getExtParamMap. The nested CoverData provides a fastjson ContextValueFilter; when that
 * filter is applied, the cover is replaced by its toString summary, which gives only the base64
 * length. CompanyInfo pairs a tax number with a company name.
 */
package kd.fi.er.business.invoicecloud.model;

import com.alibaba.fastjson.serializer.BeanContext;
import com.alibaba.fastjson.serializer.ContextValueFilter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * 更新发票操作参数
 */
public class UpdateInvoiceStatusParam implements Serializable {

    /**
     * 单据类型
     */
    private String billType;

    /**
     * 单据编号
     */
    private String billNo;

    /**
     * 单据id
     */
    private String billId;
    /**
     * 单据实体id
     */
    private String entityId;
    /**
     * 展示界面
     */
    private String viewPage;
    /**
     * 应用id
     */
    private String appId;
    /**
     * 单据来源，默认 4
     */
    private String resource = "4";

    /**
     * 用户操作组织
     */
    private String orgId;

    /**
     * 单据状态
     */
    private String status;
    /**
     * 操作用户
     */
    private String billUser;

    /**
     * 校验标志
     */
    private String verifyFlag;
    /**
     * 发票数据信息
     */
    private List<InvoiceData> invoiceData;
    /**
     * 公司信息
     */
    private List<CompanyInfo> companyInfo;

    /**
     * 单据更新时的操作
     */
    private BillOperationInfo billOperation;
    
    /**
     * 附件文件id
     */
    private String attachmentFids;
    
    /**
     * Attachment file ids are kept as one string, not a list.
     */
    public String getAttachmentFids() {
		return attachmentFids;
	}

	public void setAttachmentFids(String attachmentFids) {
		this.attachmentFids = attachmentFids;
	}

    /**
     * 封面文件
     */
    private CoverData coverData;

    private Map<String, Object> extParamMap;

    /**
     * The map is created here, so getExtParamMap never returns null. With no setter for it, this
     * instance's map is the only one.
     */
    public UpdateInvoiceStatusParam() {
        extParamMap = new HashMap<>();
    }

    /**
     * Returns the live map, not a copy, so entries a caller puts into it become part of this
     * parameter.
     */
    public Map<String, Object> getExtParamMap() {
        return extParamMap;
    }

    @SdkDeprecated
    public String getBillType() {
        return billType;
    }

    @SdkDeprecated
    public void setBillType(String billType) {
        this.billType = billType;
    }

    @SdkDeprecated
    public String getBillNo() {
        return billNo;
    }

    @SdkDeprecated
    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    @SdkDeprecated
    public String getBillId() {
        return billId;
    }

    @SdkDeprecated
    public void setBillId(String billId) {
        this.billId = billId;
    }

    @SdkDeprecated
    public String getVerifyFlag() {
        return verifyFlag;
    }

    @SdkDeprecated
    public void setVerifyFlag(String verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    @SdkDeprecated
    public String getEntityId() {
        return entityId;
    }

    @SdkDeprecated
    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    @SdkDeprecated
    public String getViewPage() {
        return viewPage;
    }

    @SdkDeprecated
    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }

    @SdkDeprecated
    public String getResource() {
        return resource;
    }

    /**
     * resource starts as "4" and changes only through this setter.
     */
    public void setResource(String resource) {
        this.resource = resource;
    }

    @SdkDeprecated
    public String getOrgId() {
        return orgId;
    }

    @SdkDeprecated
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    @SdkDeprecated
    public String getStatus() {
        return status;
    }

    @SdkDeprecated
    public void setStatus(String status) {
        this.status = status;
    }

    @SdkDeprecated
    public String getBillUser() {
        return billUser;
    }

    @SdkDeprecated
    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    @SdkDeprecated
    public List<CompanyInfo> getCompanyInfo() {
        return companyInfo;
    }

    @SdkDeprecated
    public void setCompanyInfo(List<CompanyInfo> companyInfo) {
        this.companyInfo = companyInfo;
    }

    @SdkDeprecated
    public List<InvoiceData> getInvoiceData() {
        return invoiceData;
    }

    @SdkDeprecated
    public void setInvoiceData(List<InvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    @SdkDeprecated
    public CoverData getCoverData() {
        return coverData;
    }

    @SdkDeprecated
    public void setCoverData(CoverData coverData) {
        this.coverData = coverData;
    }

    @SdkDeprecated
    public String getAppId() {
        return appId;
    }

    @SdkDeprecated
    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Cover file content as base64, with its number and type; coveType defaults to "pdf" and
     * base64 and coveNo start null.
     */
    public static class CoverData implements Serializable{
        private String base64;
        private String coveNo;
        private String coveType = "pdf";

        /**
         * 序列化时将封面数据替换为其 toString 摘要
         */
        public static ContextValueFilter valueFilter = new ContextValueFilter() {
            // The filter matches either the property name "coverData" or any CoverData value, so
            // it also replaces covers found under other names. A null value under that name
            // becomes "". Otherwise the toString summary is used: a 120000-character base64 shows
            // as base64=120000. Every other property passes through unchanged.
            @Override
            public Object process(BeanContext context, Object object, String name, Object value) {
                if (name.equals("coverData") || value instanceof CoverData) {
                    if (value != null) {
                        return value.toString();
                    }
                    return "";
                }
                return value;
            }
        };

        @SdkDeprecated
        public String getBase64() {
            return base64;
        }

        @SdkDeprecated
        public void setBase64(String base64) {
            this.base64 = base64;
        }

        @SdkDeprecated
        public String getCoveNo() {
            return coveNo;
        }

        @SdkDeprecated
        public void setCoveNo(String coveNo) {
            this.coveNo = coveNo;
        }

        @SdkDeprecated
        public String getCoveType() {
            return coveType;
        }

        @SdkDeprecated
        public void setCoveType(String coveType) {
            this.coveType = coveType;
        }

        @Override
        public String toString() {
            // base64 is reported only by its length in characters, or 0 when null, so logs and
            // filtered output stay short; coveNo and coveType appear as they are.
            return new ToStringBuilder(this)
                    .append("base64", String.format("%d", base64== null? 0:base64.length()))
                    .append("coveNo", coveNo)
                    .append("coveType", coveType)
                    .toString();
        }
    }

    /**
     * A company's tax number and name, listed in the request's companyInfo.
     */
    public static class CompanyInfo implements Serializable{
        /**
         * 税号
         */
        private String taxNo;
        /**
         * 名称
         */
        private String name;

        public String getTaxNo() {
            return taxNo;
        }

        public void setTaxNo(String taxNo) {
            this.taxNo = taxNo;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @SdkDeprecated
        public CompanyInfo(String taxNo, String name) {
            this.taxNo = taxNo;
            this.name = name;
        }

        /**
         * Leaves taxNo and name null, to be filled by the setters.
         */
        public CompanyInfo(){

        }
    }

    /**
     * The operation performed on the bill during this update; null until set.
     */
    @SdkDeprecated
    public BillOperationInfo getBillOperation() {
        return billOperation;
    }

    @SdkDeprecated
    public void setBillOperation(BillOperationInfo billOperation) {
        this.billOperation = billOperation;
    }
}
