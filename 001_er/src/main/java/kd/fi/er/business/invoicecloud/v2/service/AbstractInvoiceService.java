/*
 * Base for invoice processing services; it holds the shared InvoiceContext that subclasses read
 * and update in process().
 */
package kd.fi.er.business.invoicecloud.v2.service;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.sdk.annotation.SdkDeprecated;

public abstract class AbstractInvoiceService implements  IInvoiceService {

    protected InvoiceContext invoiceContext;

    @SdkDeprecated
    public AbstractInvoiceService(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }

    public void add(IInvoiceService invoiceService) {
        // Adding a child service is rejected with an exception unless a subclass overrides this.
        throw new UnsupportedOperationException();
    }

}
