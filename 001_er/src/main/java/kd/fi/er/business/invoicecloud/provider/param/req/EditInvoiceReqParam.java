/*
 * Request body for editing an overseas invoice. It is keyed by serial number and carries the
 * invoice type, currency, the three amount figures, buyer and seller names, country and due date.
 * Nothing here checks that totalAmount equals invoiceAmount plus totalTaxAmount; for example,
 * 113.00 = 100.00 + 13.00 is not enforced. The currency id and currency name are set
 * independently. XHEditInvoiceParam extends this class without adding fields.
 */
package kd.fi.er.business.invoicecloud.provider.param.req;

import java.math.BigDecimal;

/**
 * 编辑发票请求参数（海外发票：币种、金额、购销方、国家、截止日期）
 */
public class EditInvoiceReqParam {

    /**
     * 发票流水号
     */
    private String serialNo;

    /**
     * 发票类型
     */
    private String invoiceType;

    /**
     * 币种id
     */
    private Long currencyId;

    /**
     * 币种名称
     */
    private String currencyName;

    /**
     * 价税合计
     */
    private BigDecimal totalAmount;

    /**
     * 不含税金额
     */
    private BigDecimal invoiceAmount;

    /**
     * 税额
     */
    private BigDecimal totalTaxAmount;

    /**
     * 购方名称
     */
    private String buyerName;

    /**
     * 销方名称
     */
    private String salerName;

    /**
     * 国家
     */
    private String country;

    /**
     * 截止日期
     */
    private String dueDate;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    /**
     * Boxed, so null means no currency id. currencyName is not derived from it.
     */
    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * Stored as given with its scale unchanged, so 100 and 100.00 stay distinct BigDecimal values
     * under equals.
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDueDate() {
        return dueDate;
    }

    /**
     * dueDate is a String, so its format is whatever the caller supplies; nothing here parses or
     * checks it.
     */
    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }
}
