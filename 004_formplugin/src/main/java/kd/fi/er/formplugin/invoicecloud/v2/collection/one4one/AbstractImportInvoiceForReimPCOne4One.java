/*
 * PC import in which each invoice becomes its own detail row. The selectinvoiceone4one button
 * opens the invoice cloud selection page, and the same key is returned as the close-callback key.
 * processInvoiceVO builds the same ordered chain as the header import, except that the merge step
 * is always NoMergeInvoiceServiceImpl. Null factory results are dropped before the chain goes to
 * addProcessServices. Company comes from the header company field, and isUseExpenseDate is off.
 */
package kd.fi.er.formplugin.invoicecloud.v2.collection.one4one;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.NoMergeInvoiceServiceImpl;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 电脑端一票一明细导入发票：每张发票生成一条明细（不合并），明细的映射、创建由子类的服务决定。
 */
public abstract class AbstractImportInvoiceForReimPCOne4One extends AbstractImportInvoicePlugin {

    /**
     * 一票一明细导入按钮，也是发票云页面的关闭回调标识
     */
    protected static final String SELECT_INVOICE_ONE4ONE = "selectinvoiceone4one";

    @Override
    protected String getCloseCallBackKey() {
        return SELECT_INVOICE_ONE4ONE;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Compared ignoring case; the key is stored before the selection page opens.
        if (StringUtils.equalsIgnoreCase(evt.getItemKey(), SELECT_INVOICE_ONE4ONE)) {
            setClickKey(evt.getItemKey());
            ShowInvoiceCloudPageUtil.showSelectInvoicePage(this);
        }
    }

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        List<IInvoiceService> services = new ArrayList<>(12);
        services.add(getBeforeImportInvoiceServiceImpl(invoiceContext));
        services.add(getRemoveDuplicateInvoiceServiceImpl(invoiceContext));
        services.add(getPreHandleInvoiceServiceImpl(invoiceContext));
        services.add(getCopyInvoiceVoToBoServiceImpl(invoiceContext));
        services.add(getOffsetInvoiceServiceImpl(invoiceContext));
        services.add(getMappingItemImpl(invoiceContext));
        // 一票一明细，不合并
        services.add(new NoMergeInvoiceServiceImpl(invoiceContext, getView().getEntityId(), getModel()));
        services.add(getCreateInvoiceService(invoiceContext));
        services.add(getBeforeCreateItemServiceImpl(invoiceContext));
        services.add(getCreateExpenseOrTripItemService(invoiceContext));
        services.add(getAfterCreateExpenseOrTripItemService(invoiceContext));
        // Any factory that returns null leaves out just its own step.
        services.removeIf(Objects::isNull);
        addProcessServices(services.toArray(new IInvoiceService[0]));
    }

    /**
     * 报销单的费用日期不参与发票导入
     */
    @Override
    protected boolean isUseExpenseDate() {
        // Here the reimbursement importers return false; the expense-pool importer returns true.
        return false;
    }

    @Override
    protected DynamicObject getCompany(DynamicObject billEntity) {
        return billEntity.getDynamicObject("company");
    }
}
