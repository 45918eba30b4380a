/*
 * Contract for one check in invoice import; the void return means implementations report problems
 * through the context, as the shown validators do.
 */
package kd.fi.er.formplugin.invoicecloud.v2.validator;

import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.sdk.annotation.SdkDeprecated;

public interface InvoiceValidator {
    @SdkDeprecated
    void validator(FormViewProxy viewProxy, DataModelProxy dataModelProxy ,InvoiceContext context);
}
