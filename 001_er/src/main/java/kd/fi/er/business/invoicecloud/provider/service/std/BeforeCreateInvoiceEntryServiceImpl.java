/*
 * Pre-conversion hooks for invoice entries and invoice item entries. Each one only shows a
 * localized tip through the invoice context when it is called; neither the data model nor the BO
 * is changed.
 */
package kd.fi.er.business.invoicecloud.provider.service.std;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.InvoiceContextProxy;
import kd.fi.er.business.invoicecloud.provider.service.IBeforeCreateInvoiceInfoService;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

/**
 * @Description 二开前置服务使用范例2
 *
 */
public class BeforeCreateInvoiceEntryServiceImpl implements IBeforeCreateInvoiceInfoService {

    /**
     * @Description 二开服务：发票信息分录转换前置服务
     * 
     * @param context
     * @param dataModel
     * @param invoiceEntryBO
     * @param rowIndex
     * @return void
     */
    @Override
    public void beforeCreateInvoiceEntry(InvoiceContextProxy context, DataModelProxy dataModel,
        InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        // The BO and rowIndex are ignored, so every call shows the same text whatever row is being
        // converted.
        context.showTipNotification(ResManager.loadKDString("二开接口-创建发票信息分录前置接口调用",
            "BeforeCreateInvoiceEntryServiceImpl_0", "fi-er-business", new Object[0]));
    }

    /**
     * @Description 二开服务：发票明细分录转换前置服务
     * 
     * @param context
     * @param dataModel
     * @param invoiceItemEntryBO
     * @param rowIndex
     * @return void
     */
    @Override
    public void beforeCreateInvoiceItemEntry(InvoiceContextProxy context, DataModelProxy dataModel,
        InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        // Same pattern for invoice item entries, with its own resource key so the two tips can be
        // told apart.
        context.showTipNotification(ResManager.loadKDString("二开接口-创建发票明细分录前置接口调用",
            "BeforeCreateInvoiceEntryServiceImpl_1", "fi-er-business", new Object[0]));
    }

}
