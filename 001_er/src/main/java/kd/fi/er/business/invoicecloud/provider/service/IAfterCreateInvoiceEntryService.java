/*
 * Deprecated callbacks for initialising data after an invoice head row or invoice item row is
 * inserted, each given the IDataModel and that row's BO. Both methods are abstract, so any
 * implementation must define both.
 */
package kd.fi.er.business.invoicecloud.provider.service;

import kd.bos.entity.datamodel.IDataModel;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.sdk.annotation.SdkDeprecated;

@Deprecated
public interface IAfterCreateInvoiceEntryService {

    /**
     * 扩展插行后对数据进行初始化
     * @param model
     * @param iSelectEntryBO
     */
    @SdkDeprecated
    void afterInvoiceHeadEntry(IDataModel model, InvoiceEntryBO iSelectEntryBO);

    /**
     * 扩展插行后对数据进行初始化
     * @param model
     * @param invoiceItemEntryBO
     */
    void afterInvoiceItemEntry(IDataModel model, InvoiceItemEntryBO invoiceItemEntryBO);
}
