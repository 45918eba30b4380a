/*
 * Builds one expense row per sales-list invoice by passing that invoice's lines to the inherited
 * expenseEntryBO, then appends all the rows to the context's expense entries.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;

public class MergeSalesListInvoiceServiceImpl extends MergeInvoiceServiceImpl {

    public MergeSalesListInvoiceServiceImpl(InvoiceContext invoiceContext, String entityName, IDataModel model) {
        super(invoiceContext, entityName, model);
    }

    @Override
    public void process() {
        List<InvoiceEntryBO> salesDetails = invoiceContext.getSalesListInvoiceEntryBos();
        // The rows are collected first and appended together, so the context gets one row per
        // sales-list invoice, in list order.
        List<ExpenseEntryBO> entryBOS = Lists.newArrayListWithExpectedSize(salesDetails.size());
        for (InvoiceEntryBO invoiceEntryBO : salesDetails) {
            entryBOS.add(expenseEntryBO(invoiceEntryBO.getInvoiceItemEntryBOs()));
        }
        // An empty sales list adds nothing to the context.
        invoiceContext.getExpenseEntryBOs().addAll(entryBOS);
    }
}
