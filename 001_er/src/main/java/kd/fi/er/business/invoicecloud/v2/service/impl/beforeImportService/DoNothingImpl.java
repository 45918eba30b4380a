/*
 * Built from the invoice context like the other before-import services, but its process call
 * leaves the bill model and the context unchanged.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.sdk.annotation.SdkDeprecated;

/**
 *  不执行任何处理的空实现。
 */
public class DoNothingImpl extends BeforeImportInvoiceService {


    @SdkDeprecated
    public DoNothingImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    public void process() {

    }
}
