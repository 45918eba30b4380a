/*
 * Before invoices are imported into a daily reimbursement, this deletes expense detail rows whose
 * amount is null or effectively zero, unless the row came from the invoice cloud. Each deletion is
 * logged. Each deletion is also added as an info message to a result object, which is stored in
 * the context's invoice result map under this class's name.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;

public class DailyReimburseBeforeImportInvoiceServiceImpl extends BeforeImportInvoiceService {

	private static final Log log = LogFactory.getLog(DailyReimburseBeforeImportInvoiceServiceImpl.class);

	private String EXPENSE_ITEM_ENTRY = "expenseentryentity";
	private IDataModel dataModel;

	public DailyReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
		super(invoiceContext);
		this.dataModel = invoiceContext.getView().getModel();
	}

	public DailyReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
		super(invoiceContext);
		this.dataModel = dataModel;
	}

	@Override
	public void process() {
		InvoiceProcessResult ipr = new InvoiceProcessResult();
		// The result is registered before the loop, so an entry exists under this class name even
		// when no row is deleted.
		this.invoiceContext.getInvoiceResult().put(getClass().getName(), ipr);
		ipr.setServiceName(getClass().getName());
		
		int expenseItemEntryCount = dataModel.getEntryRowCount(EXPENSE_ITEM_ENTRY);
		// The loop runs from the last row down, so deleting a row never shifts the indexes still
		// to be visited.
		for (int rowIndex = expenseItemEntryCount - 1; rowIndex >= 0; rowIndex--) {

			String itemfrom = "";
			// itemfrom is read only when the model has that property. Otherwise it stays empty,
			// and the row is treated as not coming from the invoice cloud.
			if(dataModel.getProperty("itemfrom") != null) {
				itemfrom = (String) dataModel.getValue("itemfrom", rowIndex);
			}
			BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount", rowIndex);
			// An amount counts as zero when it is null or its absolute value is under 1e-8.
			// Invoice-cloud rows are kept even at zero.
			if(!StringUtils.equals(itemfrom, ItemFrom.InvoiceCloud.getValue()) && (expenseAmount == null || expenseAmount.abs().compareTo(BigDecimal.valueOf(0.00000001)) < 0)) {
				// The message uses a one-based row number: deleting index 0 reports row 1.
				String deleteInfo = String.format(ResManager.loadKDString("第%s行明细的报销金额为0，请删除该明细行。","DailyReimburseBeforeImportInvoiceServiceImpl_0",
						"fi-er-business",new Object[] {}), rowIndex + 1);
				log.info(deleteInfo);
				ipr.getProcessResult().add(new InvoiceProcessMessage(deleteInfo, "info"));
				dataModel.deleteEntryRow(EXPENSE_ITEM_ENTRY,rowIndex);
			}
		}
	}
}
