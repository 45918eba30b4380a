/*
 * Holds the request for building an iframe URL that shows invoices: a tax registration number, a
 * bill id and bill number, the owning organisation, a list of serial numbers, a mode string and
 * expense relevance ids. Every field starts null and is filled only through the setters. Nothing
 * is validated or defaulted here.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 生成iframe的url请求参数
 */
public class ShowInvoiceUrlReqParam {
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

    /**
     * 模式
     */
    private String optMode;

    /**
     * 费用关联ids
     */
    private String relevanceExpenseId;

    public String getTaxRegNum() {
        return taxRegNum;
    }

    @SdkDeprecated
    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public String getBillId() {
        return billId;
    }

    @SdkDeprecated
    public void setBillId(String billId) {
        this.billId = billId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    @SdkDeprecated
    public void setSerialNos(List<String> serialNos) {
        this.serialNos = serialNos;
    }

    public String getBillNumber() {
        return billNumber;
    }

    @SdkDeprecated
    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    /**
     * orgId is a boxed Long, so an organisation that was never set reads back as null, not 0.
     */
    public Long getOrgId() {
        return orgId;
    }

    @SdkDeprecated
    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOptMode() {
        return optMode;
    }

    public void setOptMode(String optMode) {
        this.optMode = optMode;
    }

    /**
     * Kept as one String even though it may hold several ids; this class does not split or parse
     * it.
     */
    public String getRelevanceExpenseId() {
        return relevanceExpenseId;
    }

    public void setRelevanceExpenseId(String relevanceExpenseId) {
        this.relevanceExpenseId = relevanceExpenseId;
    }
}
