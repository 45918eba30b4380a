/*
 * Builds and runs one kind of invoice import that fills invoice entries without mapping invoices
 * to expense items. The constructor adds five steps to the inherited services list in a fixed
 * order. They are pre-handling, copying invoice data into entry objects with expense-item mapping
 * turned off, amount offsetting, a before-import step tied to the form view, and entry creation on
 * the given data model. process empties the invoiceentry and invoiceandexpense entries and then
 * hands control to the inherited processing.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.component;

import java.util.Arrays;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;

public  class  ImportInvoiceForPubWithoutItemService extends InvoiceServiceComponent{

    private IDataModel dataModel;

    private IFormView view;

    public ImportInvoiceForPubWithoutItemService (InvoiceContext invoiceContext, IFormView view, IDataModel dataModel, long invoiceCurrency) {
        super(invoiceContext);
        this.dataModel = dataModel;
        this.view = view;

        IInvoiceService addInvoiceItemService = new PreHandleInvoiceServiceImpl(invoiceContext);
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext);
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl)copyInvoiceVOToInvoiceEntryBOService).setMapExpenseItem(false);
        IInvoiceService offsetAmountInvoiceService = new OffsetAmountInvoiceServiceImpl(invoiceContext);
        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext, this.view);
        CreateInvoiceServiceI createInvoiceEntryServiceImpl = new CreateInvoiceEntryServiceImpl(invoiceContext, dataModel);

        // The list receives the steps in this order, so the pre-handling step comes first and
        // entry creation comes last.
        services.addAll(Arrays.asList(addInvoiceItemService,copyInvoiceVOToInvoiceEntryBOService,
                offsetAmountInvoiceService,beforeImportInvoiceService,createInvoiceEntryServiceImpl));
    }

    @Override
    public void process () {
        // Both entries are cleared before the inherited processing runs, so rows already on the
        // bill are removed rather than kept beside the newly imported ones.
        dataModel.deleteEntryData("invoiceentry");
        dataModel.deleteEntryData("invoiceandexpense");
        super.process();
    }
}
