/*
 * One invoice linked to an expense detail, held as the invoice entry's id and the invoice serial
 * number.
 */
package kd.fi.er.common.model.invoice.bo;

/**
 * 费用明细关联的一条发票：发票分录内码与发票流水号
 */
public class PropBo {

    private Long invoiceEntryId;
    private String serialNo;

    public Long getInvoiceEntryId() {
        return invoiceEntryId;
    }

    public void setInvoiceEntryId(Long invoiceEntryId) {
        this.invoiceEntryId = invoiceEntryId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
