package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 针对解析获取的数据，每插入一条事项信息时，都会调取本接口，
 * 此时数据并不完全；
 * 需要通过传入，{@link DataModelProxy}去获取数据
 * 此时可以增加一些业务要求的特殊字段。
 */
@SdkDeprecated
public interface IBeforeCreateExpenseItemEntryService {

    /**
     *
     * @param context
     * @param dataModel  Form DataModel
     * @param expenseEntryBO
     * @param entryIndex insert/create Entry Index
     */
     default void beforeCreateExpenseItemEntry(InvoiceContextProxy context, DataModelProxy dataModel, ExpenseEntryBO expenseEntryBO, int entryIndex) {

    }

    /**
     * 针对处理行程模块事项信息的专用方法
     * @param invoiceContext
     * @param expenseBillDataModelProxy
     * @param expenseEntryDO
     * @param expenseEntryBO
     * @param expenseEntryEntity
     * @param tripEntryEntity
     */
    default void beforeCreateExpenseItemEntryForTrip(InvoiceContextProxy invoiceContext, DataModelProxy expenseBillDataModelProxy, DynamicObject expenseEntryDO, ExpenseEntryBO expenseEntryBO, int expenseEntryEntity, int tripEntryEntity) {

    }


    /**
     *
     * @param invoiceContext
     * @param expenseBillDataModelProxy
     * @param expenseEntryBO
     */
    default void beforeCreateExpenseItemEntryForExpensePool(InvoiceContextProxy invoiceContext, DataModelProxy expenseBillDataModelProxy, ExpenseEntryBO expenseEntryBO) {

    }
}
