/*
 * Plugs the trip-reimbursement PC import flow into its abstract base class by supplying the
 * concrete services it should use. Each factory method builds a new service from the
 * InvoiceContext the base class passes in. The before-import step uses the trip same-item removal
 * service, and entries are created through the new invoice-entry and new trip-item entry services.
 * The bill type is TripItem, and the expense date is switched off.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateNewTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceNewImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;

public class ImportInvoiceForNewTripReimPCPlugin extends AbstractImportInvoiceNewForReimPCPlugin{

    /**
     * Adds no listeners of its own; all registration comes from the base class.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new TripRemoveSameItemServiceImpl(invoiceContext);
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
    }

    /**
     * Returning false tells the base class not to use the expense date for this bill.
     */
    @Override
    protected boolean isUseExpenseDate(){
        return false;
    }

    @Override
    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceNewImpl(invoiceContext);
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new CreateNewTripItemEntryServiceImpl(invoiceContext);
    }
}
