/*
 * Supplies the trip-reimbursement variants of the services that the abstract PC import base class
 * calls while importing invoices. Each getter builds a new service bound to the InvoiceContext it
 * is given, and the base class decides when each one runs. The mapping service and the bill-type
 * getter agree on TripItem, and one currency validator is added to the checks.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import java.util.Collections;
import java.util.List;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.AfterCreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.TripRemoveSameItemServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateTripItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceValidator;
import kd.fi.er.formplugin.invoicecloud.v2.validator.TripCardInvoiceCurrencyValidator;

public class ImportInvoiceForTripReimPCOne4One extends AbstractImportInvoiceForReimPCOne4One implements InvoicePcClientInterface {
	
	@Override
	public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
		// No pre-import work is needed here, so this returns a service that does nothing.
		return new DoNothingImpl(invoiceContext);
	}

	@Override
	public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
		// Mapping depends on getBillType(), which here is TripItem, and on the form's current data
		// entity.
		return new MappingItemWithOrgInvoiceServiceImp(invoiceContext,getBillType(),this.getModel().getDataEntity(true));
	}

	@Override
	public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
		return new TripRemoveSameItemServiceImpl(invoiceContext);
	}

	@Override
	public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
		return new CreateTripItemEntryServiceImpl(invoiceContext);
	}

	@Override
	public IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
		// Unlike the other services, this one also gets the form view as well as the context.
		return new AfterCreateTripItemEntryServiceImpl(getView(),invoiceContext);
	}

	@Override
	public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
		return MappingItemWithOrgInvoiceServiceImp.BillType.TripItem;
	}

	@Override
	protected List<InvoiceValidator> addInvoiceValidators() {
		// A singletonList is immutable and fixed-size, so callers cannot add further validators to
		// the returned list.
		return Collections.singletonList(new TripCardInvoiceCurrencyValidator());
	}

}
