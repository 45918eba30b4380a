/*
 * Abstract base for steps that run before invoices are imported. It captures the form view from
 * the context when it is constructed.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;

/**
 * 导入发票前的处理（如清理单据上无效的明细行），在导入流程的第一步执行
 */
public abstract class BeforeImportInvoiceService extends AbstractInvoiceService {

    /**
     * 导入发票的单据界面，默认取发票上下文的界面
     */
    protected IFormView view;

    public BeforeImportInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
        // Read once; if the context later holds another view, this field keeps the original.
        // Subclasses may reassign it because it is protected.
        this.view = invoiceContext.getView();
    }
}
