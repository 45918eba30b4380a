/*
 * Carries one invoice issued by the travel platform as plain mutable fields, with no validation or
 * derived values. In AbstractInvoiceReceiveInvoke.saveInfos, the third-party invoice ID is the key
 * that finds the matching invoice-request bill. The number, code, amounts and tax rate are then
 * copied onto that bill, while the server and the invoicing sequence number are not written there.
 * Amounts are BigDecimal and may be null, in which case null is written to the bill.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;

/**
 * 商旅平台开出的发票
 */
public class InvoiceModel {

    /**
     * 服务商
     */
    private String server;

    /**
     * 第三方发票ID（开票申请上的 trdinvoiceid）
     */
    private String trdInvoiceId;

    /**
     * 开票流水号
     */
    private String custInvSequence;

    /**
     * 发票号码
     */
    private String invoicenum;

    /**
     * 发票代码
     */
    private String invoicecode;

    /**
     * 价税合计
     */
    private BigDecimal invoiceamount;

    /**
     * 税额
     */
    private BigDecimal taxamount;

    /**
     * 不含税金额
     */
    private BigDecimal amountnotax;

    /**
     * 税率
     */
    private BigDecimal invoicetaxrate;

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    /**
     * This is the match key in saveInfos: a null value is left out of the lookup, so that invoice
     * finds no bill and is only logged.
     */
    public String getTrdInvoiceId() {
        return trdInvoiceId;
    }

    public void setTrdInvoiceId(String trdInvoiceId) {
        this.trdInvoiceId = trdInvoiceId;
    }

    public String getCustInvSequence() {
        return custInvSequence;
    }

    public void setCustInvSequence(String custInvSequence) {
        this.custInvSequence = custInvSequence;
    }

    public String getInvoicenum() {
        return invoicenum;
    }

    public void setInvoicenum(String invoicenum) {
        this.invoicenum = invoicenum;
    }

    public String getInvoicecode() {
        return invoicecode;
    }

    public void setInvoicecode(String invoicecode) {
        this.invoicecode = invoicecode;
    }

    public BigDecimal getInvoiceamount() {
        return invoiceamount;
    }

    public void setInvoiceamount(BigDecimal invoiceamount) {
        this.invoiceamount = invoiceamount;
    }

    /**
     * Written to the bill field invoicetax, not to a field named taxamount.
     */
    public BigDecimal getTaxamount() {
        return taxamount;
    }

    public void setTaxamount(BigDecimal taxamount) {
        this.taxamount = taxamount;
    }

    public BigDecimal getAmountnotax() {
        return amountnotax;
    }

    public void setAmountnotax(BigDecimal amountnotax) {
        this.amountnotax = amountnotax;
    }

    public BigDecimal getInvoicetaxrate() {
        return invoicetaxrate;
    }

    public void setInvoicetaxrate(BigDecimal invoicetaxrate) {
        this.invoicetaxrate = invoicetaxrate;
    }
}
