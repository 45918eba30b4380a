/*
 * Callbacks run after an invoice head row or invoice item row is created. Each receives the
 * context proxy, an AfterDataModelProxy, the row's BO and its index.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.fi.er.business.invoicecloud.provider.param.AfterDataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.sdk.annotation.SdkDeprecated;

public interface IAfterCreateInvoiceInfoService {

    /**
     * 扩展插行之后拓展数据
     * @param context
     * @param dataModel
     * @param iSelectEntryBO
     * @param index
     */
    @SdkDeprecated
    default void afterCreateInvoiceEntry(InvoiceContextProxy context, AfterDataModelProxy dataModel, InvoiceEntryBO iSelectEntryBO, int index){

    }

    /**
     * An empty default like the head-row hook, so an implementation overrides only the row kind it
     * handles.
     */
    default void afterCreateInvoiceItemEntry(InvoiceContextProxy proxy, AfterDataModelProxy dataModel, InvoiceItemEntryBO invoiceItemEntryBO, int index){

    }
}
