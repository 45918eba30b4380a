/*
 * Holds the invoice list from a PC invoice-picker result.
 */
package kd.fi.er.common.model.invoice.pc;

import java.util.List;

/**
 * PC端选择发票的结果：选中的发票
 */
public class DataVO {

    /**
     * 选中的发票
     */
    private List<InvoiceDataVO> invoiceData;

    /**
     * Null until set, for instance when the message has no invoiceData.
     */
    public List<InvoiceDataVO> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<InvoiceDataVO> invoiceData) {
        this.invoiceData = invoiceData;
    }
}
