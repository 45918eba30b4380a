// Stand-in for the host platform: the invoice app asks which bill form shows the invoices of bills (ids by entity).
package kd.bos.ext.fi.invoice;

import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.invoice.param.InvoiceResult;

public interface IViewInvoicePlugin {
    List<InvoiceResult> view(Map<String, List<Long>> map);
}
