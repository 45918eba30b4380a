/*
 * Abstract base for the services that create invoice rows. At construction it binds to the view's
 * data model and derives the non-deduction-tax import flag. Subclasses build on initRelation, the
 * empty head and item hooks, and setValueIfExist.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.AbstractInvoiceService;
import kd.fi.er.common.invoice.utils.InvoiceUtils2;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.sdk.annotation.SdkDeprecated;

public abstract class CreateInvoiceServiceI extends AbstractInvoiceService {
    private static final Log log = LogFactory.getLog(CreateInvoiceServiceI.class);

    protected IDataModel dataModel;

    protected boolean isImportNonDeductionTaxAmount;

    @SdkDeprecated
    public CreateInvoiceServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
        // A context without a view fails at once with KDBizException, because dataModel is taken
        // from the view.
        if (invoiceContext.getView() == null ){
            throw new KDBizException("the context's view is null, please check code.");
        }
        this.dataModel = invoiceContext.getView().getModel();
        // This is true only when org offset and non-deduction-tax import are both enabled in the
        // config.
        this.isImportNonDeductionTaxAmount = invoiceContext.getInvoiceConfig().isOrgOffset() && invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmount();
    }

    /**
     * Clears the relation cache in InvoiceUtils2 so that a new run starts without cached
     * relations.
     */
    protected void initRelation() {
        InvoiceUtils2.clearCacheRelation();
    }

    /**
     * Both hooks do nothing unless a subclass overrides them.
     */
    protected void createInvoiceHeadEntry(InvoiceEntryBO invoiceEntryBO, int rowIndex){
    }

    protected void createInvoiceItemEntry(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex){

    }

    /**
     * Fields that this form's model lacks are skipped silently instead of written.
     */
    public void setValueIfExist(String name, Object value, int rowIndex) {
        if (dataModel.getProperty(name) != null) {
            dataModel.setValue(name, value, rowIndex);
        }
    }
}
