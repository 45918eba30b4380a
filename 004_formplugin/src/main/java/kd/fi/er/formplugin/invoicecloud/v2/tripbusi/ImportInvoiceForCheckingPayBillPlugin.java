/*
 * Imports invoices on the PC settlement bill as invoice rows only, with fixed settings: expense
 * dates are not used and the company comes from the bill's company field.
 */
package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;

/**
 * 票据报账单（结算单）电脑端导入发票：发票只生成发票行，不映射、不生成费用明细。
 */
public abstract class ImportInvoiceForCheckingPayBillPlugin extends AbstractImportInvoicePlugin implements InvoicePcClientInterface {

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        // The chain deduplicates, pre-handles, copies invoice VOs to BOs, offsets and creates
        // invoice rows, in that order; it contains no service that maps invoices to expense
        // details.
        addProcessServices(
                getRemoveDuplicateInvoiceServiceImpl(invoiceContext),
                getPreHandleInvoiceServiceImpl(invoiceContext),
                getCopyInvoiceVoToBoServiceImpl(invoiceContext),
                getOffsetInvoiceServiceImpl(invoiceContext),
                getCreateInvoiceService(invoiceContext));
    }

    /**
     * 结算单不按费用日期处理发票
     */
    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }

    @Override
    protected DynamicObject getCompany(DynamicObject billEntity) {
        return billEntity.getDynamicObject("company");
    }
}
