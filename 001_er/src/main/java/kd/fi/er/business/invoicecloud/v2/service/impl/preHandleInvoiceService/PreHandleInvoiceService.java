/*
 * Declares a deprecated abstract invoice service that adds nothing but a constructor passing the
 * invoice context on to AbstractInvoiceService.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public abstract class PreHandleInvoiceService extends AbstractInvoiceService {

	public PreHandleInvoiceService(InvoiceContext invoiceContext) {
		super(invoiceContext);
	}
}
