/*
 * Collects the callbacks run after a row is created from invoice data in the expense item entry,
 * the trip entry or the expense pool. Each hook has overloads that differ in whether they take an
 * InvoiceContextProxy and whether the model is an IDataModel or an AfterDataModelProxy. Every body
 * is empty and no overload calls another, so an implementation must override the exact variant its
 * caller invokes; overriding a different one has no effect.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.common.model.invoice.bo.ExpenseEntryBO;
import kd.sdk.annotation.SdkDeprecated;

public interface IAfterCreateExpenseItemEntryService {

    /**
     * 当通过发票信息，往报销单事项信息Entry中，创建新行时，会调用本方法。
     * @param model
     * @param expenseEntryBO
     * @param entryIndex
     */
    @Deprecated
    default void afterCreateExpenseItemEntry(IDataModel model, ExpenseEntryBO expenseEntryBO, int entryIndex) {

    }


    @Deprecated
    default void afterCreateExpenseItemEntry(InvoiceContextProxy proxy,IDataModel model, ExpenseEntryBO expenseEntryBO, int entryIndex) {

    }

    /**
     * This variant receives an AfterDataModelProxy instead of an IDataModel and does nothing
     * unless overridden.
     */
    @SdkDeprecated
    default  void afterCreateExpenseItemEntry(InvoiceContextProxy proxy, AfterDataModelProxy dataModel, ExpenseEntryBO expenseEntryBO, int entryIndex){

    };

    /**
     * 当通过发票信息，往行程模块事项信息Entry中，创建新行时，会调用本方法。
     * @param model
     * @param expenseEntryDO
     * @param expenseEntryBO
     * @param i
     * @param tripEntryEntity
     */
    @Deprecated
    default void afterCreateExpenseItemEntryForTrip(IDataModel model, DynamicObject expenseEntryDO, ExpenseEntryBO expenseEntryBO, int i, int tripEntryEntity) {

    }

    @Deprecated
    default void afterCreateExpenseItemEntryForTrip(InvoiceContextProxy proxy,IDataModel model, DynamicObject expenseEntryDO, ExpenseEntryBO expenseEntryBO, int i, int tripEntryEntity) {

    }


    /**
     * Besides the row indexes i and tripEntryEntity, the trip variant also gets the expenseEntryDO
     * object and an AfterDataModelProxy.
     */
    default  void afterCreateExpenseItemEntryForTrip(InvoiceContextProxy proxy, AfterDataModelProxy dataModel, DynamicObject expenseEntryDO, ExpenseEntryBO expenseEntryBO, int i, int tripEntryEntity){
    };

    /**
     * 当通过发票信息，往费用池模块事项信息Entry中，创建新行时，会调用本方法。
     * @param model
     * @param expenseEntryBO
     */
    @Deprecated
    default void afterCreateExpenseItemEntryForExpensePool(IDataModel model, ExpenseEntryBO expenseEntryBO) {

    }

    @Deprecated
    default void afterCreateExpenseItemEntryForExpensePool(InvoiceContextProxy proxy,IDataModel model, ExpenseEntryBO expenseEntryBO) {

    }


    /**
     * The expense-pool variants take no row index, only the model and the ExpenseEntryBO.
     */
    default void afterCreateExpenseItemEntryForExpensePool(InvoiceContextProxy proxy,AfterDataModelProxy model, ExpenseEntryBO expenseEntryBO) {

    }
}
