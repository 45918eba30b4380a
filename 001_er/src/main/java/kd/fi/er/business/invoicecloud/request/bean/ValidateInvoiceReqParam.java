/*
 * Holds the request for the invoice cloud to check one invoice. It carries the expected buyer name
 * and tax number to compare, the bill identifier, the invoice serial number and the ticket
 * parameter. Fields are plain mutable properties, and this class neither requires nor checks any
 * of them.
 */
package kd.fi.er.business.invoicecloud.request.bean;

/**
 * 发票云查验发票的请求参数
 */
public class ValidateInvoiceReqParam {

    /**
     * Unlike the other request beans, this one carries the client id without a sign or timestamp
     * field.
     */
    private String clientId;

    /**
     * 校验的购方名称
     */
    private String checkBuyerName;

    /**
     * 校验的购方税号
     */
    private String checkBuyerTaxNo;

    /**
     * 单据标识
     */
    private String expenseId;

    /**
     * 发票流水号
     */
    private String serialNo;

    /**
     * 发票管控参数
     */
    private String ticketParam;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getCheckBuyerName() {
        return checkBuyerName;
    }

    public void setCheckBuyerName(String checkBuyerName) {
        this.checkBuyerName = checkBuyerName;
    }

    public String getCheckBuyerTaxNo() {
        return checkBuyerTaxNo;
    }

    public void setCheckBuyerTaxNo(String checkBuyerTaxNo) {
        this.checkBuyerTaxNo = checkBuyerTaxNo;
    }

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    /**
     * A single serial number per request; checking several invoices takes one request each.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }
}
