/*
 * Pre-conversion hooks that run before an expense detail row is written. Each sets the remark on
 * the ExpenseEntryBO to a localized message that quotes the field's current value in the data
 * model, and the changed BO value is what later reaches the row. The expense-pool hook does
 * nothing.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateExpenseItemEntryService;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * @Description 二开前置服务使用范例1：单据转换前置服务
 *
 */
public class BeforeCreateExpenseItemEntryServiceImpl implements IBeforeCreateExpenseItemEntryService {

    /**
     * 报销单单据转换前置服务，调用前置服务，可获制bo前的数据，在bo改变后向bo设置值即可设置到info
     * 
     * @param context
     * @param dataModel
     * @param expenseEntryBO
     * @param rowIndex
     * @return void
     */
    @Override
    public void beforeCreateExpenseItemEntry(InvoiceContextProxy context, DataModelProxy dataModel,
        ExpenseEntryBO expenseEntryBO, int rowIndex) {
        // rowIndex is passed straight to getValue with no -1 check. The old remark is read from
        // the model before the new BO value takes its place.
        expenseEntryBO.setRemark(String.format(ResManager
            .loadKDString("调用前置服务为remark字段赋值，该明细remark旧值为：《%s》", "BeforeCreateExpenseItemEntryServiceImpl_0",
                "fi-er-business", new Object[0]), dataModel.getValue("remark", rowIndex)));

    }

    /**
     * 差旅明细用前置服务，可获制bo前的数据，在bo改变后向bo设置值即可设置到info
     * 
     * @param context
     * @param dataModel
     * @param tripEntryDO
     * @param expenseEntryBO
     * @param tripRowIndex
     * @param parentIndex
     * @return void
     */
    @Override
    public void beforeCreateExpenseItemEntryForTrip(InvoiceContextProxy context, DataModelProxy dataModel, DynamicObject tripEntryDO, ExpenseEntryBO expenseEntryBO,int tripRowIndex,
        int parentIndex) {
        // The trip comment at tripRowIndex and parentIndex is the value quoted, and the message is
        // stored through setRemark on the BO.
        expenseEntryBO.setRemark(String.format(
            ResManager.loadKDString("调用前置服务为comment字段赋值，该明细comment旧值为：《%s》", "BeforeCreateExpenseItemEntryServiceImpl_1",
                "fi-er-business", new Object[0]),
            dataModel.getValue("comment", tripRowIndex, parentIndex)));

    }

    /**
     * The body is empty, so the BO is left unchanged for expense-pool conversion.
     */
    @Override
    public void beforeCreateExpenseItemEntryForExpensePool(InvoiceContextProxy context, DataModelProxy dataModel,
        ExpenseEntryBO expenseEntryBO) {
    }

}
