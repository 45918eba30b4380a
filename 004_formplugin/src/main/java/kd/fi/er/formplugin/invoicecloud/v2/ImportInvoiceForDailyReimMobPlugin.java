/*
 * Mobile daily-reimbursement import. It plugs the ExpenseItem mapping type and an expense-entry
 * creation service into the inherited mobile import flow, and names the custom event that carries
 * the invoice cloud result back to the bill.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createEntryService.CreateExpenseItemEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;

/**
 * 日常报销单移动端导入发票：发票映射到费用项目，并按发票生成费用明细；发票云以自定义事件返回结果
 */
public class ImportInvoiceForDailyReimMobPlugin extends AbstractImportInvoiceForReimMobPlugin {

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        // A new creation service is built per import and bound to this form's model.
        return new CreateExpenseItemEntryServiceImpl(invoiceContext, this.getModel());
    }

    /**
     * 与其他移动端导入发票相同的事件名
     */
    @Override
    public String getCustomeEventName() {
        return "alreadyBackFromInvoiceCloud";
    }
}
