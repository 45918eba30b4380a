/*
 * PC import of supplementary invoices for chosen detail rows. Clicking supplementinvoice records
 * the key and opens the invoice cloud selection page, and the same key is returned as the
 * close-callback key. processInvoiceVO first asks the subclass's check and queues nothing when it
 * returns true. Otherwise it queues six services: deduplicate, preprocess, copy with the
 * supplement flag set, amount offset, the public-reimbursement before-import service, and
 * invoice-row creation. There is no item mapping, merging or detail-row creation in this chain.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;

import org.apache.commons.lang3.StringUtils;

/**
 * 电脑端补充发票：给所选明细行补充导入发票（发票标记为补充发票），流程与移动端补充发票相同。
 */
public abstract class AbstractImportInvoiceSupplementPCPlugin extends AbstractImportInvoiceNonautoPlugin
        implements InvoicePcClientInterface {

    /**
     * 补充发票按钮，也是发票云页面的关闭回调标识
     */
    protected static final String SUPPLEMENT_INVOICE = "supplementinvoice";

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Compared ignoring case, so the button key matches however its case is written.
        if (StringUtils.equalsIgnoreCase(evt.getItemKey(), SUPPLEMENT_INVOICE)) {
            // The clicked key is stored before the selection page opens.
            setClickKey(evt.getItemKey());
            ShowInvoiceCloudPageUtil.showSelectInvoicePage(this);
        }
    }

    @Override
    protected String getCloseCallBackKey() {
        return SUPPLEMENT_INVOICE;
    }

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        IInvoiceService removeDuplicateInvoiceService = getRemoveDuplicateInvoiceServiceImpl(invoiceContext);
        // 校验不通过时不导入
        if (check(invoiceContext)) {
            return;
        }
        IInvoiceService addInvoiceItemService = getPreHandleInvoiceServiceImpl(invoiceContext);
        IInvoiceService copyInvoiceVOToInvoiceEntryBOService = getCopyInvoiceVoToBoServiceImpl(invoiceContext);
        // 补充发票
        ((CopyInvoiceVOToInvoiceEntryBOServiceImpl) copyInvoiceVOToInvoiceEntryBOService).setSupplement(true);
        IInvoiceService offsetAmountInvoiceService = getOffsetInvoiceServiceImpl(invoiceContext);
        // Built directly rather than through a factory and queued after the offset service, unlike
        // the header import chain, where the before-import service runs first.
        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext, getView());
        IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        addProcessServices(removeDuplicateInvoiceService,
                addInvoiceItemService,
                copyInvoiceVOToInvoiceEntryBOService,
                offsetAmountInvoiceService,
                beforeImportInvoiceService,
                createInvoiceEntryServiceImpl);
    }

    /**
     * 导入前校验，返回 true 时不导入
     */
    protected abstract boolean check(InvoiceContext invoiceContext);
}
