/*
 * Pairs a list of invoices with a list of AttachData attachments as one result object, with only
 * setters and getters and no checks on either list.
 */
package kd.fi.er.common.model.invoice.xh;

import java.util.List;

import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.sdk.annotation.SdkDeprecated;

public class SimpleXhInvoiceVO {
    private List<InvoiceVO> invoiceData;
    private List<AttachData> attachData;

    public void setInvoiceData(List<InvoiceVO> invoiceData) {
        this.invoiceData = invoiceData;
    }

    /**
     * Returns the list as stored, or null if never set.
     */
    @SdkDeprecated
    public List<InvoiceVO> getInvoiceData() {
        return invoiceData;
    }

    public void setAttachData(List<AttachData> attachData) {
        this.attachData = attachData;
    }

    /**
     * Returns null unless setAttachData has been called.
     */
    @SdkDeprecated
    public List<AttachData> getAttachData() {
        return attachData;
    }


}
