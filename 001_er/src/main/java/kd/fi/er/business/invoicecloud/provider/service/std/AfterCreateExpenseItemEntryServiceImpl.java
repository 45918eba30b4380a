/*
 * Post-conversion hooks that run after an expense detail row is built; each one prefixes the
 * remark or comment value already in the target data model with a localized message that quotes
 * the old value. Each method chooses a setValue/getValue overload by checking which row indices
 * are -1. A -1 index falls back to the form of the field with fewer indices. The expense-pool hook
 * does nothing.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateExpenseItemEntryService;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;

/**
 * @Description 二开后置服务使用范例：单据转换后置服务
 *
 */
public class AfterCreateExpenseItemEntryServiceImpl implements IAfterCreateExpenseItemEntryService {

    /**
     * 报销单单据转换后置服务，给报销单费用明细的remark字段赋值
     * @param invoiceContext  发票服务上下文数据
     * @param dataModel       目标报销单单据数据包
     * @param expenseEntryBO  报销单费用明细行对象
     * @param rowIndex        当前执行行号
     * @return void
     */
    @Override
    public void afterCreateExpenseItemEntry(InvoiceContextProxy invoiceContext, IDataModel dataModel, ExpenseEntryBO expenseEntryBO, int rowIndex) {
        // A rowIndex of -1 means no entry row is given, so the else branch reads and writes remark
        // without a row index. For rowIndex 3, the remark at row 3 is read, placed into the %s of
        // the message, and written back to row 3.
        if(rowIndex != -1){
            dataModel.setValue("remark", String.format(ResManager
                    .loadKDString("调用后置服务为费用明细remark字段赋值，原值为：《%s》", "AfterCreateExpenseItemEntryServiceImpl_0", "fi-er-business", new Object[0]), dataModel.getValue("remark", rowIndex)), rowIndex);
        }else{
            dataModel.setValue("remark", String.format(ResManager
                    .loadKDString("调用后置服务为费用明细remark字段赋值，原值为：《%s》", "AfterCreateExpenseItemEntryServiceImpl_0", "fi-er-business", new Object[0]), dataModel.getValue("remark")));
        }
    }

    /**
     * 差旅明细单据转换后置服务，调用后置服务为差旅明细comment字段赋值
     * @param invoiceContext  发票服务上下文数据
     * @param dataModel       目标单据数据包
     * @param tripEntryDO     差旅明细行对象
     * @param expenseEntryBO  当前费用明细实体
     * @param tripRowIndex    差旅明细行号
     * @param tripIndex       当前差旅明细内费用行明细行号
     */
    @Override
    public void afterCreateExpenseItemEntryForTrip(InvoiceContextProxy invoiceContext, IDataModel dataModel, DynamicObject tripEntryDO, ExpenseEntryBO expenseEntryBO, int tripRowIndex,  int tripIndex) {
        // Three cases are checked in order. With both indices set, the call addresses row
        // tripIndex under trip row tripRowIndex. A tripIndex of -1 addresses the trip row itself.
        // A tripRowIndex of -1 uses comment without any index, whatever tripIndex is.
        if (tripRowIndex != -1) {
            if (tripIndex != -1) {
                dataModel.setValue("comment", String.format(ResManager.loadKDString("调用后置服务为差旅明细comment字段赋值，旧值为：《%s》", "AfterCreateExpenseItemEntryServiceImpl_1", "fi-er-business", new Object[0]), dataModel.getValue("comment", tripRowIndex, tripIndex)), tripRowIndex, tripIndex);
            }else{
                dataModel.setValue("comment", String.format(ResManager.loadKDString("调用后置服务为差旅明细comment字段赋值，旧值为：《%s》", "AfterCreateExpenseItemEntryServiceImpl_1", "fi-er-business", new Object[0]), dataModel.getValue("comment", tripRowIndex)), tripRowIndex);
            }
        }else{
            dataModel.setValue("comment", String.format(ResManager.loadKDString("调用后置服务为差旅明细comment字段赋值，旧值为：《%s》", "AfterCreateExpenseItemEntryServiceImpl_1", "fi-er-business", new Object[0]), dataModel.getValue("comment")));
        }
    }

    /**
     * The body is empty, so this service makes no change during expense-pool conversion.
     */
    @Override
    public void afterCreateExpenseItemEntryForExpensePool(InvoiceContextProxy invoiceContext, IDataModel dataModel, ExpenseEntryBO expenseEntryBO) {
    }
}
