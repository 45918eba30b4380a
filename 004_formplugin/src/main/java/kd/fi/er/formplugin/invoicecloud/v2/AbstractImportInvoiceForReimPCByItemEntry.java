/*
 * Handles PC-side import of invoices against the expense detail rows of a reimbursement form,
 * driven by two click keys: the import icon and the merge-by-item icon. registerListener wires
 * whichever of these controls the form has. beforeItemClick vets a merge-by-item click against the
 * selected row, and importInvoiceByExpenseOrTripItem stores the clicked key, then either processes
 * a dev-mode query result or opens the invoice selection page. The stored key later decides in
 * getMergeInvoiceService whether invoices merge into the selected row or all into one expense row.
 * The other overrides supply the dedup, pre-handle and entry-creation services to the inherited
 * chain, and refresh linked amounts afterward.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.util.InvoiceProcessUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoicesInOneServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;

import org.apache.commons.lang3.StringUtils;

/**
 * 按行导入发票，PC端单据界面按钮入口抽象类
 *
 */
public abstract class AbstractImportInvoiceForReimPCByItemEntry extends AbstractImportInvoiceForReimByItemEntry implements InvoicePcClientInterface {
    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimPCByItemEntry.class);

    /**
     * 按行导入发票按钮key
     *
     * @return
     */
    @Override
    protected String getCloseCallBackKey() {
        // Same key as the import control registered in registerListener.
        return "expenseimportinvoice";
    }

    /**
     * 合并单行发票按钮key
     *
     * @return
     */
    @Override
    protected String getAnotherCloseCallBackKey() {
        // Same key as the merge control; getMergeInvoiceService compares the cached click key with
        // it to choose single-row merging.
        return "mergebyitem";
    }

    /**
     * 注册图标点击事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // A listener is added only when the control exists, so a form layout without one of the
        // icons simply skips that icon.
        if (getControl("expenseimportinvoice") != null) {
            // 导入发票图标
            addClickListeners(new String[]{"expenseimportinvoice"});
        }

        if (getControl("mergebyitem") != null) {
            // 合并发票图标
            addClickListeners(new String[]{"mergebyitem"});
        }
    }

    /**
     * 弹出单据列表，选择单据，并更新到单据
     *
     * @param serialNos 发票流水号
     */
    @Override
    public void showInvoiceList(List<String> serialNos) {
    }

    /**
     * 是差旅
     *
     * @return
     */
    public boolean isTrip() {
        // Defaults to expense mode; isUseExpenseDate returns the inverse, so a subclass returning
        // true stops using the expense date.
        return false;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The parent handling runs first; the checks below apply only to the merge-by-item key.
        super.beforeItemClick(evt);
        String clickKey = evt.getItemKey();
        if (StringUtils.equals(getAnotherCloseCallBackKey(), clickKey)) { //合并单行发票
            DynamicObject selectedItem = getSelectedItem();
            // With no selected expense row the click is cancelled and nothing else is checked.
            if (selectedItem == null) {
                // 校验是否选中了数据行
                this.getView().showTipNotification(ResManager.loadKDString("请先选中一行费用明细分录后再导入发票。", "AbstractImportInvoiceForReimPCByItemEntry_3", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            String invoiceCode = selectedItem.getString("invoiceno_entry");
            // A row that already has an invoice number cancels the click, but execution continues,
            // so the trip check below can add a second tip.
            if (StringUtils.isNotBlank(invoiceCode)) {
                // 所选费用分录行已有关联发票信息，请选择或新建其他费用分录行后，再按规则导入发票。
                this.getView().showTipNotification(ResManager.loadKDString("所选费用分录行已有关联发票信息，请选择或新建其他费用分录行后，再按规则导入发票。", "AbstractImportInvoiceForReimPCByItemEntry_2", "fi-er-formplugin", new Object[0]));
                evt.setCancel(true);
            }
            // containsProperty guards row types that have no itemfrom field; rows that came from
            // trip business orders cannot take rule-based import.
            if (selectedItem.containsProperty("itemfrom")) {
                String itemFrom = selectedItem.getString("itemfrom");
                if (ItemFrom.TripBusiness.equalsFrom(itemFrom)) {
                    this.getView().showTipNotification(ResManager.loadKDString("关联商旅订单的明细行不支持按规则导入发票。", "EM-D-265432", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }

        }
    }


    /**
     * 导入之前校验
     */
    protected abstract boolean validateBeforeImport();

    /**
     * 根据费用或者商旅分录行导入发票
     *
     * @param entryIdentifier 识别码
     */
    protected void importInvoiceByExpenseOrTripItem(String entryIdentifier, String key) {
        // When the subclass validation fails, nothing is stored and no page opens.
        if (!validateBeforeImport()) {
            return;
        }
        // Stored first so later steps, such as getMergeInvoiceService, can tell which button
        // started the import.
        setClickKey(key);

        // With dev mode on and the PC data simulator switch off, the selection page is skipped: a
        // fixed serial-number query runs and its JSON is parsed into InvoiceVO objects and
        // processed directly. Any parse or processing error is logged and shown as an error tip.
        // Either way the method ends here.
        if ((ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC() )) {
            QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            String apiReturnJson = action.execute();
            try {
                List<InvoiceVO> invoiceVOS = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                executeProcess(invoiceVOS);
            } catch (Exception e) {
                log.info("导入发票报错：", e);
                getView().showErrorNotification(e.getMessage());
            }
            return;
        } else {
            // 导入发票标签页面
            ShowInvoiceCloudPageUtil.showSelectInvoicePage(this);
        }
    }

    /**
     * 从分录行获取识别码
     *
     * @param entryIdentifier
     * @return
     */
    private String getEntryInvoiceSerialNo(String entryIdentifier) {
        // Reads only the first selected grid row, so at least one row must be selected. The row's
        // pk is mapped to its linked invoice ids, and the serialno values of the matching
        // invoiceentry rows are joined with commas: two linked invoices with serial numbers s1 and
        // s2 give "s1,s2", and none give an empty string.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(entryIdentifier);
        int[] selectedRows = entryGrid.getSelectRows();
        Long entryId = ErCommonUtils.getPk(getModel().getEntryEntity(entryIdentifier).get(selectedRows[0]));
        Set<Long> invoiceIds = InvoiceUtils.mapInvoiceSet(getModel().getDataEntity(true), entryId);
        String serialNo = getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry").stream().filter(
                v -> invoiceIds.contains(v.getPkValue())).map(v -> v.getString("serialno")).collect(Collectors.joining(","));

        return serialNo;
    }

    /**
     * 去重服务
     *
     * @param invoiceContext
     * @return
     */
    @Override
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        // Dedup is given the form model so it can compare incoming invoices with the form's data;
        // pre-handling below needs only the context.
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, getModel());
    }

    /**
     * 预处理服务
     *
     * @param invoiceContext
     * @return
     */
    @Override
    public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

    /**
     * 创建发票单据分录的数据
     *
     * @param invoiceContext 上下文
     * @return
     */
    @Override
    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        // Entry creation writes the new invoice rows into this form's model.
        return new CreateInvoiceEntryServiceImpl(invoiceContext, getModel());
    }

    /**
     * 获取纳税人识别号
     *
     * @return
     */
    @Override
    public String getTaxRegNum() {
        // Without a cost-bearing company, the method logs and returns an empty tax number and does
        // not query the config; otherwise the company pk is cast to Long for the lookup.
        DynamicObject costCompanyDO = (DynamicObject) this.getModel().getValue("costcompany");

        if (costCompanyDO == null) {
            log.info("当前单据费用承担公司为空");
            return "";
        }
        return KingdeeInvoiceCloudConfig.getTaxRegNum((Long) costCompanyDO.getPkValue());
    }

    /**
     * 分录添加行
     *
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        // Only rows added to invoiceentry expand the invoice container, so a newly added invoice
        // row is visible right away.
        if (StringUtils.equals(name, "invoiceentry")) {
            // 添加行时直接展开发票框
            AdvContainer invoiceHeadAdvCtn = this.getControl("invoice_entry_container");
            invoiceHeadAdvCtn.setCollapse(false);
        }
    }

    @Override
    protected boolean isUseExpenseDate() {
        return !isTrip();
    }

    /**
     * 后处理刷新相关数据
     *
     * @param context
     */
    @Override
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        // 税前金额联动计算
        InvoiceProcessUtil.refreshLinkage(getExtView());
    }

    /**
     * 合并单张发票服务
     *
     * @param invoiceContext
     * @return
     */
    @Override
    public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
        // The cached click key selects the merge mode: the merge-by-item key merges into the
        // currently selected row, and any other key merges all invoices into one expense row.
        boolean checkCacheClickKey = checkCacheClickKey(getAnotherCloseCallBackKey());
        if (checkCacheClickKey) {
            // 合并单张发票返回
            MergeInvoiceServiceImpl mergeInvoiceServiceImpl = new MergeInvoiceServiceImpl(invoiceContext, getView().getEntityId(), getModel());
            mergeInvoiceServiceImpl.setCurSelectedItem(getSelectedItem());
            return mergeInvoiceServiceImpl;
        } else {
            // 合并所有发票返回
            Long selectRowId = getOrSetSelectedExpenseEntryId();
            // If no expense row id can be obtained or set, null is returned instead of a merge
            // service.
            if (selectRowId == null) {
                return null;
            }
            return new MergeInvoicesInOneServiceImpl(invoiceContext, selectRowId, getModel());
        }
    }
}
