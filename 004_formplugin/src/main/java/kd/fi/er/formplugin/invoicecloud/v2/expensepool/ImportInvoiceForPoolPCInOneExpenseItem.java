/*
 * PC import for the expense pool. It inherits the flow that puts all invoices into one expense
 * row, maps invoices with the ExpenseItem bill type, and turns isUseExpenseDate on.
 */
package kd.fi.er.formplugin.invoicecloud.v2.expensepool;

import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimPCInOneExpenseItem;

/**
 * 费用记录（费用池）电脑端导入发票：所有发票合并为一条费用明细；费用按发生日期记录
 */
public class ImportInvoiceForPoolPCInOneExpenseItem extends AbstractImportInvoiceForReimPCInOneExpenseItem {

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    protected boolean isUseExpenseDate() {
        // True, unlike the reimbursement importers, which return false.
        return true;
    }
}
