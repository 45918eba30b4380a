/*
 * Holds one invoice-cloud configuration in memory. It carries client credentials, firm name and
 * tax number, a control-level code for each invoice check, deduction options and the invoice
 * currency. Credential getters return trimmed text; every other getter returns the field as
 * stored. genTicketParam turns the five check levels into a five-character flag string. toString
 * prints identifying and level fields but leaves out the client id, secret and encryption key.
 */
package kd.fi.er.business.invoicecloud.cache.model;

import java.util.List;

import kd.sdk.annotation.SdkDeprecated;

public class InvoiceCloudCfgBO {
    public static final String SPLIT = "=";
    // 0严格管理
    public static final String STRICTCONTROL = CheckLevel.StrictControl.getValue();
    private long id;
    private String entityName;
    private String clientId;
    private String clientSecret;

    private String encryptKey;

    private String firmname;

    /**
     * ErCacheUtils fills this with a single entry built from the normalised firm name and tax
     * number.
     */
    private List<InvoiceTitleTax> titleTaxList;

    private String taxRegnum;

    /**
     * This field and the four check-level fields below hold CheckLevel codes, which genTicketParam
     * compares with the strict level.
     */
    private String reimedCi;

    private String nameNotMatchCi;

    private String taxNumNotMatchCi;

    private String checkNotPassCi;

    private String buyerNameLessEqual5Ci;

    private Long invoiceOrgId;

    private String deductibleoftaxpayer; //抵扣方式


    private String nonOffsetComputOutAount;

    private String nonOffsetImportTaxAmount;


    private String offsetOnlyFromInvoice;

    private String isSameWLUnitInvoice;

    /**
     * Remains null when the source configuration has no invoicecurrency property; ErCacheUtils
     * otherwise sets it, defaulting to 1L.
     */
    private Long invoiceCurrency;

    public String getIsSameWLUnitInvoice() {
        return this.isSameWLUnitInvoice;
    }

    public void setIsSameWLUnitInvoice(String isSameWLUnitInvoice) {
        this.isSameWLUnitInvoice = isSameWLUnitInvoice;
    }

    public Long getInvoiceCurrency() {
        return this.invoiceCurrency;
    }

    public void setInvoiceCurrency(Long invoiceCurrency) {
        this.invoiceCurrency = invoiceCurrency;
    }

    @SdkDeprecated
    public String getTaxRegnum() {
        return this.taxRegnum;
    }

    public void setTaxRegnum(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    /**
     * Trimming strips surrounding whitespace from configured values; null stays null.
     */
    public String getClientId() {
        return this.clientId != null ? this.clientId.trim() : null;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return this.clientSecret != null ? this.clientSecret.trim() : null;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getEncryptKey() {
        return this.encryptKey != null ? this.encryptKey.trim() : null;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }

    public String getReimedCi() {
        return this.reimedCi;
    }

    public void setReimedCi(String reimedCi) {
        this.reimedCi = reimedCi;
    }

    public String getNameNotMatchCi() {
        return this.nameNotMatchCi;
    }

    public void setNameNotMatchCi(String nameNotMatchCi) {
        this.nameNotMatchCi = nameNotMatchCi;
    }

    public String getTaxNumNotMatchCi() {
        return this.taxNumNotMatchCi;
    }

    public void setTaxNumNotMatchCi(String taxNumNotMatchCi) {
        this.taxNumNotMatchCi = taxNumNotMatchCi;
    }

    public String getCheckNotPassCi() {
        return this.checkNotPassCi;
    }

    public void setCheckNotPassCi(String checkNotPassCi) {
        this.checkNotPassCi = checkNotPassCi;
    }

    public String getBuyerNameLessEqual5Ci() {
        return this.buyerNameLessEqual5Ci;
    }

    public void setBuyerNameLessEqual5Ci(String buyerNameLessEqual5Ci) {
        this.buyerNameLessEqual5Ci = buyerNameLessEqual5Ci;
    }

    @SdkDeprecated
    public String getFirmname() {
        return this.firmname;
    }

    public void setFirmname(String firmname) {
        this.firmname = firmname;
    }

    @SdkDeprecated
    public Long getInvoiceOrgId() {
        return this.invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    @SdkDeprecated
    public String genTicketParam() {
        // Emits one character per check, in this order: reimbursed, name mismatch, tax-number
        // mismatch, check not passed, buyer name of five or fewer. Each is "0" when the level
        // equals the strict code (case-insensitive) and "1" otherwise. For example, levels
        // "0","1","2","0","1" give "01101".
        return (this.getReimedCi().equalsIgnoreCase(STRICTCONTROL) ? "0" : "1") + (this.getNameNotMatchCi().equalsIgnoreCase(STRICTCONTROL) ? "0" : "1") + (this.getTaxNumNotMatchCi().equalsIgnoreCase(STRICTCONTROL) ? "0" : "1") + (this.getCheckNotPassCi().equalsIgnoreCase(STRICTCONTROL) ? "0" : "1") + (this.getBuyerNameLessEqual5Ci().equalsIgnoreCase(STRICTCONTROL) ? "0" : "1");
    }

    public String getDeductibleoftaxpayer() {
        return this.deductibleoftaxpayer;
    }

    public void setDeductibleoftaxpayer(String deductibleoftaxpayer) {
        this.deductibleoftaxpayer = deductibleoftaxpayer;
    }

    public String getNonOffsetComputOutAount() {
        return this.nonOffsetComputOutAount;
    }

    public void setNonOffsetComputOutAount(String nonOffsetComputOutAount) {
        this.nonOffsetComputOutAount = nonOffsetComputOutAount;
    }

    public String getNonOffsetImportTaxAmount() {
        return this.nonOffsetImportTaxAmount;
    }

    public void setNonOffsetImportTaxAmount(String nonOffsetImportTaxAmount) {
        this.nonOffsetImportTaxAmount = nonOffsetImportTaxAmount;
    }

    public String getOffsetOnlyFromInvoice() {
        return this.offsetOnlyFromInvoice;
    }

    public void setOffsetOnlyFromInvoice(String offsetOnlyFromInvoice) {
        this.offsetOnlyFromInvoice = offsetOnlyFromInvoice;
    }

    public List<InvoiceTitleTax> getTitleTaxList() {
        return this.titleTaxList;
    }

    public void setTitleTaxList(List<InvoiceTitleTax> titleTaxList) {
        this.titleTaxList = titleTaxList;
    }

    @Override
    public String toString() {
        return "InvoiceCloudCfgBO{id=" + this.id + ", entityName='" + this.entityName + '\'' + ", invoiceOrgId=" + this.invoiceOrgId + ", firmname='" + this.firmname + '\'' + ", taxRegnum='" + this.taxRegnum + '\'' + ", titleTaxList=" + this.titleTaxList + ", reimedCi=" + this.reimedCi + ", nameNotMatchCi=" + this.nameNotMatchCi + ", taxNumNotMatchCi=" + this.taxNumNotMatchCi + ", checkNotPassCi=" + this.checkNotPassCi + ", buyerNameLessEqual5Ci=" + this.buyerNameLessEqual5Ci + ", deductibleoftaxpayer='" + this.deductibleoftaxpayer + '\'' + '}';
    }

    /**
     * Neither id nor entityName is set by the ErCacheUtils conversion, so there they stay 0 and
     * null.
     */
    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
