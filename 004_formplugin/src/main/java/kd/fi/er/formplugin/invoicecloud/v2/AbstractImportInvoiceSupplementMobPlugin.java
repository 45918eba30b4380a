/*
 * Mobile base for supplementary invoice import. It builds the same chain as the non-auto mobile
 * plugin, but always marks the VO-to-BO copy as a supplement instead of reading the page cache.
 * Subclasses supply check, which can stop the import before any service is registered. It returns
 * the same custom event name as the non-auto mobile base.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class AbstractImportInvoiceSupplementMobPlugin
    extends AbstractImportInvoiceNonautoPlugin
    implements InvoiceMobClientInterface {

    // When check returns true, the method returns before addProcessServices, so the
    // duplicate-removal service obtained just before is never registered.
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        // 去除重复数据。
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        // 导入发票校验 invoiceinfocheck
        if (check(invoiceContext)) {
            return;
        }
        // 发票预处理 matchInvoice
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
        // invoicevo2bo
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = getCopyInvoiceVoToBoServiceImpl(invoiceContext);
        // 这个是补充发票,在此需要着重标注
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl)copyInvoiceVOToInvoiceEntryBOService).setSupplement(true);
        // 冲减金额，涉及明细金额和发票表头金额回写
        IInvoiceService offsetAmountInvoiceService = getOffsetInvoiceServiceImpl(invoiceContext);
        // 单据业务信息前置处理。
        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext,
            getView());
        // createInvoiceentry
        IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        // The supplement flag is set above without any condition. The cast assumes the copy
        // service is a CopyInvoiceVOToInvoiceEntryBOServiceImpl, otherwise ClassCastException is
        // thrown.
        addProcessServices(removeDuplicateInvoiceService,
            addInvoiceItemService,
            copyInvoiceVOToInvoiceEntryBOService,
            offsetAmountInvoiceService,
            beforeImportInvoiceService,
            createInvoiceEntryServiceImpl);
    }

    // Returning true stops processInvoiceVO before any service is added.
    protected abstract boolean check(InvoiceContext invoiceContext);

    /**
     * 移动端自定义事件，发票云返回主动剔除。
     * @return 事件key
     */
    @Override
    public String getCustomeEventName() {
        // Same event name as the non-auto mobile base, so both kinds of mobile plugin react to the
        // same invoice-cloud return event.
        return "alreadyBackFromInvoiceCloud";
    }
}
