/*
 * Composite invoice service. add appends a child, and process runs the children in insertion order
 * on the calling thread. An exception from one child stops the remaining ones. A service added
 * twice runs twice.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.component;

import java.util.ArrayList;
import java.util.List;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;

/**
 * 由多个发票处理服务组成的服务：process 按加入的顺序依次执行各服务
 */
public abstract class InvoiceServiceComponent extends AbstractInvoiceService {

    /**
     * Mutable, unsynchronised list that subclasses can reach directly.
     */
    protected List<IInvoiceService> services = new ArrayList<>();

    public InvoiceServiceComponent(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    public void add(IInvoiceService invoiceService) {
        services.add(invoiceService);
    }

    @Override
    public void process() {
        for (IInvoiceService service : services) {
            service.process();
        }
    }
}
