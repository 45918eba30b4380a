/*
 * Base for reimbursement bills that import invoices at the bill header. processInvoiceVO gathers
 * the services from overridable factory methods in a fixed order and passes them to
 * addProcessServices. Any factory may return null to leave its step out. After loading, the detail
 * entry is refreshed when the form has it, and setDeleteAttachButtonVisible is called again. That
 * hook does nothing here and is left to subclasses. Company comes from the header company field,
 * and isUseExpenseDate is off.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

/**
 * 报销单导入发票（单据头导入）的抽象类：去重、预处理、复制、金额偏差、映射费用项目（按子类的分录类型）、合并发票、
 * 创建发票行、创建费用或行程明细；删除附件按钮按费用承担公司是否启用发票云显示。
 */
public abstract class AbstractImportInvoiceForReimPlugin extends AbstractImportInvoicePlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs on every bind, so a reopened bill gets the same button visibility as one just
        // imported into.
        setDeleteAttachButtonVisible();
    }

    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        // 导入可能生成了明细行
        if (getModel().getProperty(getItemEntryEntityKey()) != null) {
            getView().updateView(getItemEntryEntityKey());
        }
        setDeleteAttachButtonVisible();
    }

    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) throws InvoiceCloudException {
        // The list order is the order given to addProcessServices. Deduplication comes before
        // copying and item mapping, and invoice rows are created before expense or trip rows.
        List<IInvoiceService> services = new ArrayList<>(10);
        services.add(getBeforeImportInvoiceServiceImpl(invoiceContext));
        services.add(getRemoveDuplicateInvoiceServiceImpl(invoiceContext));
        services.add(getPreHandleInvoiceServiceImpl(invoiceContext));
        services.add(getCopyInvoiceVoToBoServiceImpl(invoiceContext));
        services.add(getOffsetInvoiceServiceImpl(invoiceContext));
        services.add(getMappingItemImpl(invoiceContext));
        services.add(getMergeInvoiceService(invoiceContext));
        services.add(getCreateInvoiceService(invoiceContext));
        services.add(getBeforeCreateItemServiceImpl(invoiceContext));
        // 子类不创建明细时返回空
        services.add(getCreateExpenseOrTripItemService(invoiceContext));
        services.add(getAfterCreateExpenseOrTripItemService(invoiceContext));
        // Null factories are dropped here, so a subclass that returns null from any get…Impl
        // removes only that step and keeps the rest in order.
        services.removeIf(Objects::isNull);
        addProcessServices(services.toArray(new IInvoiceService[0]));
    }

    /**
     * 报销单的费用日期不参与发票导入
     */
    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }

    @Override
    protected DynamicObject getCompany(DynamicObject billEntity) {
        // Reads the bill entity's header company field; an unset company gives null.
        return billEntity.getDynamicObject("company");
    }

    /**
     * 删除附件的按钮、面板的可见性，由电脑端、移动端各自决定
     */
    protected void setDeleteAttachButtonVisible() {
    }

    /**
     * 费用或行程明细分录标识：导入后刷新该分录
     */
    protected String getItemEntryEntityKey() {
        // Default key for expense-based bills. An override changes which entry
        // loadAfterProcessUpdateView refreshes.
        return "expenseentryentity";
    }

    /**
     * 刷新发票查验结果汇总
     */
    protected void updateInvoiceValidateSummary(IFormView view) {
        InvoiceProcessUtil.updateInvoiceValidateSummary(view);
    }

    /**
     * 刷新“自动关联发票”字段的可编辑性
     */
    protected void updateAutomapinvoiceEnable() {
        InvoiceUtils.updateAutomapinvoiceEnable(getView(), "automapinvoice");
    }

    /**
     * 明细行关联的发票行：自动关联时按发票与明细的勾稽，手工关联时按发票与明细的关系
     */
    protected List<DynamicObject> getInvoiceHeadDOsByItemEntryId(long itemEntryId) {
        IDataModel model = getModel();
        // automapinvoice counts as on only when the field exists and holds Boolean.TRUE. A missing
        // field, null or false all take the manual path.
        boolean autoMapInvoice = model.getProperty("automapinvoice") != null && Boolean.TRUE.equals(model.getValue("automapinvoice"));
        return autoMapInvoice ? InvoiceUtils.getAutoInvoiceInfoByItemId(model, itemEntryId)
                : InvoiceUtils.getNonAutoInvoiceInfoByItemId(model, itemEntryId);
    }

    /**
     * 单据上全部发票的序列号
     */
    protected List<String> getAllSerialNos() {
        // Delegates to InvoiceServiceHelper with the current model.
        return InvoiceServiceHelper.getAllSerialNos(getModel());
    }
}
