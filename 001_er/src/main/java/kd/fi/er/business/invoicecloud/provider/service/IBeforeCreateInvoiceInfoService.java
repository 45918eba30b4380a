package kd.fi.er.business.invoicecloud.provider.service;

import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * 二开服务：发票信息、发票明细分录转换前置服务。rowIndex 为即将写入的分录行号。两个方法默认为空实现
 */
public interface IBeforeCreateInvoiceInfoService {

    /**
     * 发票信息分录转换前置服务
     */
    default void beforeCreateInvoiceEntry(InvoiceContextProxy context, DataModelProxy dataModel,
        InvoiceEntryBO invoiceEntryBO, int rowIndex) {

    }

    /**
     * 发票明细分录转换前置服务
     */
    default void beforeCreateInvoiceItemEntry(InvoiceContextProxy context, DataModelProxy dataModel,
        InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {

    }
}
