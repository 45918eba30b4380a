/*
 * A plain holder that pairs one configured invoice title's company name with its tax registration
 * number.
 */
package kd.fi.er.business.invoicecloud.cache.model;

/**
 * 发票云配置中的一个发票抬头：企业名称及其税号
 */
public class InvoiceTitleTax {

    /**
     * 企业名称（半角括号已转为全角）
     */
    private String firmName;

    /**
     * 企业税号
     */
    private String taxRegNum;

    /**
     * Both fields stay null until the setters are called.
     */
    public InvoiceTitleTax() {
    }

    public InvoiceTitleTax(String firmName, String taxRegNum) {
        this.firmName = firmName;
        this.taxRegNum = taxRegNum;
    }

    public String getFirmName() {
        return firmName;
    }

    public void setFirmName(String firmName) {
        this.firmName = firmName;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }
}
