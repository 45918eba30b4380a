/*
 * Imports invoices from an invoice cloud into a bill's invoice entry, on PC or mobile. The invoice
 * cloud page reports back through closedCallBack on PC and customEvent on mobile. Both lead into
 * afterImportInvoicePCandMob, which runs the import inline or, for a large enough batch with
 * auto-mapping on, in a background task behind a progress-bar dialog. executeProcess is the core
 * pipeline: it locks each serial number, builds and validates an InvoiceContext, lets the subclass
 * queue IInvoiceService steps in processInvoiceVO, runs them in order, refreshes data and view,
 * then releases the locks. The page cache holds the shared UI state: delete mode, entry expansion,
 * click key and the sync flag, which together with a framework cache flag decides whether getView
 * returns a proxy view.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.cache.ErCloudFrameworkCache;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.cache.model.ErCacheUtils;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.invoicecloud.provider.param.DataModelProxy;
import kd.fi.er.business.invoicecloud.provider.param.FormViewProxy;
import kd.fi.er.business.invoicecloud.provider.param.req.ImportInvoiceIframeUrlReqParam;
import kd.fi.er.business.invoicecloud.provider.service.IAfterProcessExtService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.util.InvoicePackageUtil;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.IWebJsonParseService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceCloudDeserializeServicePC;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.InvoiceVoToInvoiceBoServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.OffsetAmountInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.BeforeImportInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.DoNothingImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceServiceI;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.mergeInvoiceService.MergeInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.preHandleInvoiceService.PreHandleInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveDuplicateInvoiceServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.removeInvoiceService.RemoveInvoiceService;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.invoice.InvoiceHelper;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.InvoiceProcessMessage;
import kd.fi.er.common.model.invoice.InvoiceProcessResult;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.common.utils.ThrowableHelper;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.InvoiceFormPluginService;
import kd.fi.er.formplugin.invoicecloud.v2.service.InvoicePluginServiceFactory;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceCurrencyValidator;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceTypeValidator;
import kd.fi.er.formplugin.invoicecloud.v2.validator.InvoiceValidator;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.invoicecloud.AfterSelectInvoice;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 所有导入发票的基类
 */
public abstract class AbstractImportInvoicePlugin extends AbstractBillPlugIn implements IInvoiceCloudWebParse, PagerClickListener {

    private static final Log log = LogFactory.getLog(AbstractImportInvoicePlugin.class);
    /**
     * Page-cache key whose stored value checkCacheClickKey compares against a callback action id.
     */
    protected static final String CLICK_KEY = "clickKey";
    /**
     * Action id of the close callback that importInvoiceMob registers when it opens the mobile
     * import page.
     */
    protected static final String IMPORT_INVOICE_IN_MOB = "IMPORT_INVOICE_IN_MOB";
    public static final String LAB_DELETE_INVOICE = "lab_delete_invoice"; // 点击删除发票标签
    public static final String LAB_DONE_INVOICE = "lab_done_invoice"; // 完成删除发票标签
    public static final String DELINVOICEHEADENTRY = "delinvoiceheadentry"; // 删除按钮标识
    /**
     * Used both as the message-box callback id and as the page-cache key under which the pending
     * ConfirmTransferBO is stored.
     */
    private static final String DELETE_ENTRY_CALLBACK = "beforedeleteentry";
    private static final String IS_DELETING_INVOICE = "is_deleting_invoice"; // 删除发票开关
    public static final String FLEX_AROW111 = "flex_arow111"; // 发票分录折叠/打开
    public static final String VECTORAP111 = "vectorap111"; // 发票的折叠标签
    public static final String SHOW_INVOICE_ENTRY = "show_invoice_entry"; // 发票是否打开
    /**
     * Read only through isNewPlugin(); it starts false and this class never changes it.
     */
    protected boolean isNewPlugin = false;
    /**
     * Extension proxy for AfterSelectInvoice registered under the given extension id. Its
     * finish(view) hook is called after imports in closedCallBack, customEvent and
     * handleXhInvoice, and the proxy is also handed to the PC serial-number query in
     * isEnableSynAfterImport.
     */
    protected PluginProxy<AfterSelectInvoice> afterSelectInvoicePluginProxy = PluginProxy.create(null, AfterSelectInvoice.class,"FI_ER_INVOICE_AFTERSELECTINVOICE", null);

    /**
     * Ordered pipeline steps filled by addProcessServices and run by process() in insertion order.
     * It is an instance field, so steps added in one call remain in the list for the next.
     */
    private List<IInvoiceService> processServices = new ArrayList<>();

    /**
     * Filled by registerInvoiceValidators with the two built-in validators first and any subclass
     * extras after them; executeInvoiceValidators runs the list in that order.
     */
    private List<InvoiceValidator> invoiceValidators = new ArrayList<>();
    // 记录移动端查询到的发票数据
    private Map isqueryInvoiceMap = null;

    @Override
    public void registerListener(EventObject e) {
        // Wires attachment removal, the click handlers for both delete-mode labels, the per-row
        // delete button and the collapse arrow and icon, a pager listener for card-style invoice
        // entries, and toolbar item clicks.
        super.registerListener(e);

        // The utility returns a map holding the attachment panel under "panel" and the data model
        // under "model"; both are cast here.
        Map<String, Object> map = InvoicePluginUtils.getAttachmentPanel(this);
        InvoiceAttachmentRemoveListener.register(
                (AttachmentPanel) (map.get("panel")),
                (IDataModel) (map.get("model"))
        );
        addClickListeners(LAB_DELETE_INVOICE, LAB_DONE_INVOICE, DELINVOICEHEADENTRY, FLEX_AROW111, VECTORAP111);
        // The pager listener is added only for a CardEntry, because pagerClick re-applies the
        // per-row delete button visibility, which invoiceDeletePageRule only sets on CardEntry
        // rows.
        if (getControl("invoiceentry") instanceof CardEntry){
            EntryGrid entryGrid = getView().getControl("invoiceentry");
            if (null != entryGrid) {
                entryGrid.addPagerClickListener(this);
            }
        }
        // Each of the three toolbars is checked first because a bill form need not contain all of
        // them; item clicks are registered only for those present.
        if (getControl("tbmain") != null) {
            addItemClickListeners("tbmain");
        }
        if (getControl("advcontoolbarap22") != null) {
            addItemClickListeners("advcontoolbarap22");
        }
        if (getControl("advcontoolbarap31") != null) {
            addItemClickListeners("advcontoolbarap31");
        }
    }

    @Override
    @SdkDeprecated
    public void afterCreateNewData(EventObject e) {
        // The package sign is set only when the page cache has no non-empty "PACKAGE_IMPORT"
        // value; otherwise the existing state is left alone.
        super.afterCreateNewData(e);
        String sign = getPageCache().get("PACKAGE_IMPORT");
        if (StringUtils.isEmpty(sign)) {
            InvoicePackageUtil.setPackageSign(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // After every bind, delete mode is re-applied from the cached flag, then the invoice cloud
        // flag is refreshed, then the quick-reimbursement import helper runs.
        super.afterBindData(e);
        invoiceDeletePageRule(isDeleting());
        updateInvoiceCloudEnable();
        InvoicePluginUtils.importInvoiceForQuickReim(this);
    }


    /**
     * Writes the cost company's invoice cloud flag into the bill and, only for the statuses listed
     * below, calls one of the two hooks. A blank status counts as "A". Without a cost company,
     * nothing is written and no hook runs. Example: status "C" with an enabled company sets the
     * flag to true and calls neither hook.
     */
    protected void updateInvoiceCloudEnable() {
        DynamicObject newCostCompanyDO = getCostCompanyDO();
        String billStatus = (String) getModel().getValue("billstatus");
        billStatus = StringUtils.defaultIfBlank(billStatus, "A");
        // 可以编辑的单据状态
        List<String> allowEditStatusList = Arrays.asList("A", "D");

        if (newCostCompanyDO != null) {
            // 是否启用了发票云
            boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long) newCostCompanyDO.getPkValue());
            setInvoiceCloudEnable(invoiceIsEnabled);

            if (allowEditStatusList.contains(billStatus)) {
                if (invoiceIsEnabled) {
                    processWhenInvoiceIsEnable();
                } else {
                    processWhenInvoiceIsDisable();
                }
            }
        }
    }

    /**
     * The flag is written only if the entity declares the field. setDataChanged(false) runs either
     * way, so this automatic write, and any earlier change flag on the model, does not leave the
     * bill marked as modified.
     */
    protected void setInvoiceCloudEnable(boolean isEnable) {
        String key = invoiceCloudEnableKey();
        if (getModel().getDataEntityType().getProperty(key) != null) {
            getModel().setValue(key, isEnable);
        }
        getModel().setDataChanged(false);
    }

    /**
     * Trip reimbursement bills and the er_tripreimexpenseitem_m entity keep the flag in
     * "invoicecloudenable"; every other entity uses "isenableinvoice".
     */
    protected String invoiceCloudEnableKey() {
        String entityId = getView().getEntityId();
        if (ErEntityTypeUtils.isTripReimburseBill(entityId) ||
                StringUtils.equals(entityId, "er_tripreimexpenseitem_m")) {
            return "invoicecloudenable";
        }
        return "isenableinvoice";
    }

    /**
     * Empty hook for subclasses; updateInvoiceCloudEnable calls it only for an editable bill whose
     * cost company has the invoice cloud enabled.
     */
    protected void processWhenInvoiceIsEnable(){

    }


    /**
     * Empty hook for subclasses; called only for an editable bill whose cost company has the
     * invoice cloud disabled.
     */
    protected void processWhenInvoiceIsDisable(){

    }


    /**
     * 对删除情况下的分录界面显示
     */
    public void invoiceDeletePageRule(boolean delete) {
        // Returns early when the bill entity has no "invoiceentry" property, so forms without an
        // invoice entry get no label changes and no cached delete flag.
        boolean hasInvoiceEntry = getModel().getDataEntity(true).getDataEntityType().getProperties().containsKey("invoiceentry");
        // 不存在发票分录
        if (!hasInvoiceEntry) {
            return;
        }

        // The two labels are mutually exclusive: in delete mode only "done" shows, otherwise only
        // "delete" shows.
        if (delete) {
            getView().setVisible(Boolean.TRUE, LAB_DONE_INVOICE);
            getView().setVisible(Boolean.FALSE, LAB_DELETE_INVOICE);
        } else {
            getView().setVisible(Boolean.FALSE, LAB_DONE_INVOICE);
            getView().setVisible(Boolean.TRUE, LAB_DELETE_INVOICE);
        }

        /* 对有预缴发票的单据不可以设置删除分录状态*/
        if ((ErEntityTypeUtils.isDailyReimburseBill(getView().getEntityId()) || ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId()))
                && getModel().getEntryRowCount("withholdingentry") > 0) {
            // Daily and public reimbursement bills that have withholding rows hide both labels and
            // force delete mode off. The forced false is what gets cached and applied to the row
            // buttons below.
            getView().setVisible(Boolean.FALSE, LAB_DONE_INVOICE);
            getView().setVisible(Boolean.FALSE, LAB_DELETE_INVOICE);
            delete = false;
        }
        // The cache is written after the override above, so isDeleting reports false for such
        // bills even when true was requested.
        changeDeleteInvoiceStatus(delete);
        int invoiceEntrySize = getModel().getEntryRowCount("invoiceentry");

        // With no invoice rows both labels are hidden whatever the mode, though the cached flag
        // still holds the requested state.
        if (0 == invoiceEntrySize) {
            getView().setVisible(Boolean.FALSE, LAB_DELETE_INVOICE);
            getView().setVisible(Boolean.FALSE, LAB_DONE_INVOICE);
        }

        if (getControl("invoiceentry") instanceof CardEntry){
            CardEntry invoiceCard = getControl("invoiceentry");
            if (null != invoiceCard) {
                // 按删除状态设置每行删除按钮的可见性
                for (int rowIndex = 0; rowIndex < invoiceEntrySize; rowIndex++) {
                    // Each row's delete button follows the effective delete flag; with 0 rows the
                    // loop does nothing.
                    invoiceCard.setChildVisible(delete, rowIndex, DELINVOICEHEADENTRY);
                }

                // Both the icon and the entry visibility depend only on whether SHOW_INVOICE_ENTRY
                // is present in the cache, not on its stored value.
                Vector vector = getView().getControl(VECTORAP111);
                // 折叠标识设置字体图标
                if (null != getPageCache().get(SHOW_INVOICE_ENTRY)) {
                    // 显示分录
                    vector.setFontClass("kdfont kdfont-zhankai4");
                } else {
                    // 隐藏分录
                    vector.setFontClass("kdfont kdfont-shouqi7");
                }
                getView().setVisible(null != getPageCache().get(SHOW_INVOICE_ENTRY), "invoiceentry");
            }
        }
    }

    /**
     * 切换删除发票状态开关
     */
    private void changeDeleteInvoiceStatus(boolean status) {
        // Stored as the string "true" or "false"; isDeleting parses it back.
        IPageCache pageCache = this.getPageCache();
        pageCache.put(IS_DELETING_INVOICE, String.valueOf(status));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Rows are deleted only when the user answered Yes and the page cache still holds a
        // transfer object with row indices. The cache entry is removed before deleting, so a
        // repeated callback finds nothing. Example: indices [0, 2] delete rows 0 and 2 of the
        // named entry.
        String callBackId = event.getCallBackId();
        // 删除发票分录后的回调
        if (StringUtils.equals(callBackId, DELETE_ENTRY_CALLBACK) && event.getResult() == MessageBoxResult.Yes) {
            ConfirmTransferBO transfer = ErCacheUtils.getValueFromPageCache(getPageCache(), DELETE_ENTRY_CALLBACK, ConfirmTransferBO.class);
            if (transfer != null && transfer.getDeleteIds() != null) {
                transfer.setOK(true);
                ErCacheUtils.removeInPage(getPageCache(), DELETE_ENTRY_CALLBACK);
                getModel().deleteEntryRows(transfer.getEntryName(), transfer.getDeleteIds().stream().mapToInt(Integer::intValue).toArray());
            }
        }
    }

    /**
     * 判断点击按钮前是否是开启删除发票的状态
     */
    public boolean isDeleting() {
        // A missing key yields null, which Boolean.parseBoolean turns into false, so a fresh page
        // starts outside delete mode.
        IPageCache pageCache = this.getPageCache();
        String status = pageCache.get(IS_DELETING_INVOICE);
        return Boolean.parseBoolean(status);
    }

    @Override
    public void click(EventObject evt) {
        // The icon control is looked up once here but used only by the delete-label branch.
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            Vector vector = getView().getControl(VECTORAP111);
            switch (key) {
                case LAB_DELETE_INVOICE:
                    // Entering delete mode also forces the entry open. The rule is applied first,
                    // then the icon, cache and visibility are overridden; the stored "false" still
                    // counts as open because only the key's presence is checked.
                    invoiceDeletePageRule(true);
                    vector.setFontClass("kdfont kdfont-zhankai4");
                    getPageCache().put(SHOW_INVOICE_ENTRY, "false");
                    getView().setVisible(Boolean.TRUE, "invoiceentry");
                    break;
                case LAB_DONE_INVOICE:
                    // Leaving delete mode only reapplies the rule; the current expansion state
                    // stays as it is.
                    invoiceDeletePageRule(false);
                    break;
                default:
                    break;
            }
        }
    }

    public void setVector(IFormView view) {
        // Toggles expansion. An absent key becomes present, which means shown, and a present key
        // is removed, which means hidden. The icon is read from this plugin's view, but visibility
        // is set on the view passed in. Returns without changing the cache when the form lacks the
        // icon control.
        Vector vector = getView().getControl(VECTORAP111);

        if (vector == null) {
            return;
        }

        if (null == getPageCache().get(SHOW_INVOICE_ENTRY)) {
            vector.setFontClass("kdfont kdfont-zhankai4");
            getPageCache().put(SHOW_INVOICE_ENTRY, "false");
        } else {
            vector.setFontClass("kdfont kdfont-shouqi7");
            getPageCache().remove(SHOW_INVOICE_ENTRY);
        }

        view.setVisible(null != getPageCache().get(SHOW_INVOICE_ENTRY), "invoiceentry");
    }

    /**
     * Default empty key; subclasses override it with the action id closedCallBack should treat as
     * an import result.
     */
    protected String getCloseCallBackKey() {
        return "";
    }

    protected String getAnotherCloseCallBackKey() {
        return "";
    }

    /**
     * True only when the cached click key is non-blank, equals clickKey and also equals
     * getAnotherCloseCallBackKey(). With the default empty "another" key it can never be true,
     * because a non-blank value cannot equal "".
     */
    protected boolean checkCacheClickKey(String clickKey) {
        String cacheClickKey = getPageCache().get(CLICK_KEY);
        if (StringUtils.isNoneBlank(cacheClickKey)
                && StringUtils.equals(cacheClickKey, clickKey)
                && StringUtils.equals(getAnotherCloseCallBackKey(), clickKey)) {
            return true;
        }

        return false;
    }

    @Override
    public IWebJsonParseService getWebParaParse() {
        // Each call builds a new PC deserializer instance.
        return new InvoiceCloudDeserializeServicePC();
    }

    /**
     * 转到此发票的分录上
     */
    public void showInvoiceList(List<String> serialNos) {
    }


    /**
     * 判断发票云是在移动还是PC
     */
    public boolean isPc() {
        // Decided only by marker interface. A class implementing neither counts as mobile (false),
        // and one implementing both counts as PC because that check comes first.
        if (this instanceof InvoicePcClientInterface) {
            return true;
        }
        if (this instanceof InvoiceMobClientInterface) {
            return false;
        }
        return false;
    }

    /**
     * 传递参数删除附件
     */
    protected void showDeleteAttachPage() {
        // Precondition: the bill must have a cost company, since its primary key is read directly.
        // PC and mobile use the same callback id "delete_attach_callback_key"; closedCallBack
        // handles attachment deletion for it and then returns.
        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        importRequestParam.setBillId(APIHelper.getBillNoCachedInCloud(getView().getModel().getDataEntity()));
        importRequestParam.setTaxRegNum(getTaxRegNum());
        DynamicObject costCompanyDO = getCostCompanyDO();
        importRequestParam.setInvoiceCompanyId((Long) costCompanyDO.getPkValue());
        if (isPc()) {
            ShowInvoiceCloudPageUtil.showDeleteAttachPageInPC(this, getModel(), new CloseCallBack(this, "delete_attach_callback_key"), importRequestParam);
        } else {
            ShowInvoiceCloudPageUtil.showDeleteAttachPageInMob(this, getModel(), new CloseCallBack(this, "delete_attach_callback_key"), importRequestParam);
        }
    }

    /**
     * Ignores all three arguments and opens the same delete-attachment page as
     * openInvoiceCloudQuery.
     */
    protected void openInvoiceCloudDel(String billId, String entityId, IFormView view) {
        showDeleteAttachPage();
    }

    protected void openInvoiceCloudQuery(String billId, String entityId, IFormView view) {
        showDeleteAttachPage();
    }


    /**
     * 构造InvoiceConfig配置信息方法
     *
     * @param invoiceContext
     */
    protected void buildInvoiceConfig(InvoiceContext invoiceContext) {
        // Fills the context's existing InvoiceConfig instead of replacing it. Offset,
        // non-deduction and currency settings are read from the current bill's company and cost
        // company, so these fields must already be set on the model.
        InvoiceConfig invoiceConfig = invoiceContext.getInvoiceConfig();
        invoiceConfig.setOrgOffset(isOrgOffset());
        invoiceConfig.setImportNonDeductionTaxAmount(isNonOffsetImportTaxAmount());
        invoiceConfig.setInvoicesCredits(ErStdConfig.getInvoicesCredits());
        invoiceConfig.setExpenseDateValue(ErStdConfig.getExpenseDateValue());
        invoiceConfig.setUseExpenseDate(isUseExpenseDate());
        invoiceConfig.setInvoiceCurrencyId(getInvoiceCurrency());
        invoiceConfig.setMustRelateExpenseItem(ErStdConfig.getInvoiceMustWithExpense());
        invoiceConfig.setPreciseMatch(ErStdConfig.getInvoiceAutoMappingItem());
        invoiceConfig.setOutLog(ErStdConfig.getImportInvoiceOutLog());
    }

    /**
     * 子类需要实现的方法
     *
     * @param invoiceContext
     */
    public abstract void processInvoiceVO(InvoiceContext invoiceContext) throws InvoiceCloudException;

    /**
     * 子类也可以实现为废弃的方法
     *
     * @param invoiceVOs
     */
    @Deprecated
    public void processInvoiceVO(List<InvoiceVO> invoiceVOs) throws InvoiceCloudException {
        // This path builds only the configuration and the view. It takes no locks and sets no
        // company, selected items or validators.
        InvoiceContext invoiceContext = new InvoiceContext();
        this.buildInvoiceConfig(invoiceContext);
        invoiceContext.setInvoiceVOs(invoiceVOs);
        invoiceContext.setView(this.getView());
        invoiceContext.setExtView(this.getExtView());
        processInvoiceVO(invoiceContext);
    }

    /**
     * Currency validator first, then type validator, then any subclass extras. A null or empty
     * extra list adds nothing.
     */
    private void registerInvoiceValidators() {
        invoiceValidators.add(new InvoiceCurrencyValidator());
        invoiceValidators.add(new InvoiceTypeValidator());
        // 获取子类定制化的扩展校验器
        List<InvoiceValidator> otherInvoiceValidators = addInvoiceValidators();
        if (otherInvoiceValidators != null && !otherInvoiceValidators.isEmpty()) {
            invoiceValidators.addAll(otherInvoiceValidators);
        }
    }

    /**
     * Each validator gets proxies wrapping the model and view together with the context;
     * validateInvoiceInfo then reads the context's invoice results.
     */
    private void executeInvoiceValidators(InvoiceContext context) {
        DataModelProxy proxy = new DataModelProxy(getModel());
        FormViewProxy proxyView = new FormViewProxy(getView());
        // 遍历校验
        for (InvoiceValidator invoiceValidator : invoiceValidators) {
            invoiceValidator.validator(proxyView, proxy, context);
        }
    }


    /**
     * 检查发票校验结果
     */
    private final boolean validateInvoiceInfo(InvoiceContext invoiceContext) {
        // Stops at the first message whose level equals "error", ignoring case, shows its text as
        // a tip and returns false. Other levels pass, and an empty result map returns true.
        Map<String, InvoiceProcessResult> invoiceResult = invoiceContext.getInvoiceResult();
        Iterator<Map.Entry<String, InvoiceProcessResult>> iterator = invoiceResult.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, InvoiceProcessResult> entry = iterator.next();
            InvoiceProcessResult result = entry.getValue();
            List<InvoiceProcessMessage> processResult = result.getProcessResult();
            // 校验不能存在错误
            for (InvoiceProcessMessage processMessage : processResult) {
                if (StringUtils.equalsIgnoreCase("error", processMessage.getLevel())) {
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString(
                                    "发票业务检查不通过，原因：%1$s",
                                    "AbstractImportInvoicePlugin_6",
                                    "fi-er-formplugin",
                                    new Object[0]
                            ),
                            processMessage.getMessage()
                    ));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Services are appended in argument order across calls; process() runs them in that same
     * order.
     */
    protected final void addProcessServices(IInvoiceService... services) {
        for (IInvoiceService service : services) {
            processServices.add(service);
        }
    }


    /**
     * Logs the step chain, returns when there are no steps, then runs each step's process() in
     * turn. Any exception is logged and rethrown as a KDBizException with code "0" and the
     * prefixed message, so the remaining steps are skipped.
     */
    private final void process() {
        try {
            String serviceSeqStr = processServices.stream()
                    .map(service -> "【" + service.getClass().getSimpleName() + "】")
                    .collect(Collectors.joining(" -->> ")
                    );
            log.info(
                    "【发票流程】" + this.getClass().getSimpleName() + "发票流程执行顺序:" + serviceSeqStr
            );
            if (CollectionUtils.isEmpty(processServices))
                return;
            int allSize = processServices.size();
            int index = 1;
            for (IInvoiceService processService : processServices) {
                String serviceName = processService.getClass().getSimpleName();
                if (processService != null) {
                    log.info("【导入发票】开始执行： " + serviceName + " ......");
                    long startTime = System.currentTimeMillis();
                    processService.process();
                    if (getView().getPageCache().get("isSyn") != null) {
                        // The percent is published only in sync mode and counts completed steps
                        // before this one, and the regex strips the decimal part. Example: with 4
                        // steps, the third step publishes (2/4)*100 = "50.0", which becomes "50".
                        // The background task's finally block writes the final 100.
                        String percent = String.valueOf(((index - 1) * 1.0f) / allSize * 100f).replaceAll("\\.[0-9]*", "");
                        ErCloudFrameworkCache.putValueByPageId(getView().getPageId(), "task_percent", percent);
                        log.info("pageCache:" + percent + " ......" + index);
                    }
                    index = index + 1;
                    long endTime = System.currentTimeMillis();
                    // Durations use integer division on milliseconds, so a step under one second
                    // logs 0s.
                    long action = ((endTime - startTime) / 1000);
                    log.info("【导入发票】 " + serviceName + " 执行结束，共耗时：" + action + "s");
                }
            }
        } catch (Exception e) {
            String msg = ResManager.loadKDString(
                    "【发票导入】异常：",
                    "AbstractImportInvoicePlugin_0",
                    "fi-er-business",
                    new Object[0]
            );
            log.error(msg, e);
            throw new KDBizException(
                    e,
                    new ErrorCode("0", msg + e.getMessage()),
                    new Object[0]
            );
        }
    }

    /**
     * Order matters here. Locking first drops invoices already being imported elsewhere from the
     * list, before validation and the subclass's processInvoiceVO see it. The steps it queues then
     * run in process(). An InvoiceCloudException is shown as a generic error; a KDBizException
     * from process() propagates. The finally block releases the locks in every case.
     */
    public final void executeProcess(List<InvoiceVO> queryInvoiceDetail) {
        Map<String, DLock> locks = null;
        try {
            locks = lock(queryInvoiceDetail);
            InvoiceContext invoiceContext = new InvoiceContext();
            buildInvoiceConfig(invoiceContext);
            // 设置导入数据
            invoiceContext.setInvoiceVOs(queryInvoiceDetail);
            Class<?> importInvoiceClass = this.getClass();
            // Non-auto plugins pass all their selected items, item-entry plugins pass their one
            // selected item as a one-element list, and every other subclass leaves the selection
            // unset.
            if (AbstractImportInvoiceNonautoPlugin.class.isAssignableFrom(importInvoiceClass)) {
                invoiceContext.setSelectItem(((AbstractImportInvoiceNonautoPlugin) this).getSelectedItems());
            } else if (AbstractImportInvoiceForReimByItemEntry.class.isAssignableFrom(importInvoiceClass)) {
                DynamicObject selectedItem = ((AbstractImportInvoiceForReimByItemEntry) (this)).getSelectedItem();
                invoiceContext.setSelectItem(Collections.singletonList(selectedItem));
            }
            // Serial numbers already in the page's invoice entry are passed along so later steps
            // can check for duplicates.
            invoiceContext.setCurrentPageInvoiceSerialNos(this.getCurrentPageInvoiceSerialNos());
            invoiceContext.setView(this.getView());
            invoiceContext.setExtView(this.getExtView());
            invoiceContext.setImportInvoiceClass(importInvoiceClass);
            Long costCompanyId = ErCommonUtils.getPk(getCostCompanyDO());
            invoiceContext.setCostCompanyId(costCompanyId);
            registerInvoiceValidators();
            executeInvoiceValidators(invoiceContext);
            // A failed check returns before any step runs; the finally block still unlocks.
            if (!validateInvoiceInfo(invoiceContext)) {
                return;
            }

            //子类可以实现需要执行的方法
            processInvoiceVO(invoiceContext);
            long startProcessTime = System.currentTimeMillis();
            // The follow-up refresh below runs only when the steps produced invoice entry BOs.
            process();
            long endProcessTime = System.currentTimeMillis();
            log.info(String.format("【发票导入】执行导入共耗时：%s s", (endProcessTime - startProcessTime) / 1000));
            //后续处理
            if (CollectionUtils.isNotEmpty(invoiceContext.getInvoiceEntryBOs())) {
                long startUpdateDataTime = System.currentTimeMillis();
                loadAfterProcessUpdateData(invoiceContext);
                long endUpdateDataTime = System.currentTimeMillis();
                log.info(String.format("【发票导入】刷新数据共耗时：%s s", (endUpdateDataTime - startUpdateDataTime) / 1000));
                loadAfterProcessUpdateView();
                // isProxyView is set only around the extension service call. In sync mode, where
                // isSyn is also set, getView returns the proxy view during that window.
                ErCloudFrameworkCache.putValueByPageId(super.getView().getPageId(), "isProxyView", "true");
                loadAfterProcessExtServiceI(invoiceContext);
                ErCloudFrameworkCache.removeCache(super.getView().getPageId(), "isProxyView");
            }
            // The click key is cleared only on this path. A failed validation, caught exception or
            // propagating error returns before it and leaves the key cached.
            getView().getPageCache().remove("invoice.ClickKey");
        }catch (InvoiceCloudException e){
            // The notification shows only the fixed prefix; the exception detail goes to the log.
            getView().showErrorNotification(
                    ResManager.loadKDString(
                            "【发票导入】异常：",
                            "AbstractImportInvoicePlugin_0",
                            "fi-er-business",
                            new Object[0]
                    )
            );
            log.error("【发票导入】异常：",e);
        } finally {
            // Every lock taken in lock() is released here, including after early returns and
            // exceptions.
            if (null != locks && !locks.isEmpty()) {
                locks.values().forEach(DLock::unlock);
            }
        }
    }

    /**
     * 加锁
     *
     * @param queryInvoiceDetail
     */
    private static Map<String, DLock> lock(List<InvoiceVO> queryInvoiceDetail) {
        // One fast-mode DLock per serial number under "fi.er.invoice.dup/<serialNo>". removeIf
        // changes the caller's list in place, dropping invoices whose lock is already held and
        // keeping the lock of each one kept. Example: [A, B] with B held elsewhere leaves the list
        // [A] and the map {A: lock}. A null or empty list returns an empty map.
        Map<String, DLock> lockMap = new HashMap<>();
        if (CollectionUtils.isNotEmpty(queryInvoiceDetail)) {
            StringBuilder sb = new StringBuilder();
            queryInvoiceDetail.removeIf(vo -> {
                DLock lock = DLock.create(
                        String.format("%s/%s", "fi.er.invoice.dup", vo.getSerialNo()),
                        "in process import flow invoice"
                );
                lock.fastMode();
                boolean isRemove = !lock.tryLock();
                // 加锁失败，说明在流程处理中，不处理
                if (isRemove) {
                    sb.append(vo.getSerialNo());
                } else {
                    lockMap.put(vo.getSerialNo(), lock);
                }
                return isRemove;
            });
            // 日志输出
            if (sb.length() > 0) {
                // Rejected serial numbers are appended with no separator, so several appear run
                // together in this line.
                log.error("【发票导入】还在流程处理中，又导入的发票：" + sb);
            }
        }
        return lockMap;
    }

    /**
     * This and the following factory methods are override points for pipeline steps; each returns
     * a new service bound to the given context.
     */
    public PreHandleInvoiceService getPreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new PreHandleInvoiceServiceImpl(invoiceContext);
    }

    public InvoiceVoToInvoiceBoServiceI getCopyInvoiceVoToBoServiceImpl(InvoiceContext invoiceContext) {
        return new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext);
    }

    public OffsetAmountInvoiceServiceImpl getOffsetInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new OffsetAmountInvoiceServiceImpl(invoiceContext);
    }

    /**
     * The default before-import step is a no-op DoNothingImpl, as are the defaults for
     * before-create-item, create-item and after-create-item.
     */
    public BeforeImportInvoiceService getBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new DoNothingImpl(invoiceContext);
    }

    /**
     * The duplicate-removal step also receives this plugin's data model, not just the context.
     */
    public RemoveInvoiceService getRemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext) {
        return new RemoveDuplicateInvoiceServiceImpl(invoiceContext, this.getModel());
    }

    public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
        return new MergeInvoiceServiceImpl(invoiceContext, getView().getEntityId(), this.getModel());
    }

    public IInvoiceService getBeforeCreateItemServiceImpl(InvoiceContext invoiceContext) {
        return new DoNothingImpl(invoiceContext);
    }

    public CreateInvoiceServiceI getCreateInvoiceService(InvoiceContext invoiceContext) {
        return new CreateInvoiceEntryServiceImpl(invoiceContext, this.getModel());
    }

    public IInvoiceService getCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new DoNothingImpl(invoiceContext);
    }

    public IInvoiceService getAfterCreateExpenseOrTripItemService(InvoiceContext invoiceContext) {
        return new DoNothingImpl(invoiceContext);
    }

    /**
     * Mapping receives the subclass's bill type and the full bill data entity along with the
     * context.
     */
    public IInvoiceService getMappingItemImpl(InvoiceContext invoiceContext) {
        return new MappingItemWithOrgInvoiceServiceImp(invoiceContext,this.getBillType(),this.getModel().getDataEntity(true));
    }

    /**
     * 获取当前页面可能会重复发票列表
     */
    protected Set<String> getCurrentPageInvoiceSerialNos() {
        // Reads the extension view's model, which a subclass may point at another page. Serial
        // numbers go into a set, so duplicates collapse. Returns an empty set when the model has
        // no invoice entry property.
        if (getExtView().getModel().getProperty("invoiceentry") != null) {
            return getExtView().getModel().getEntryEntity("invoiceentry").stream()
                    .map(invoiceEntryDO -> invoiceEntryDO.getString("serialno"))
                    .collect(Collectors.toSet());
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * 获取不同的单据分录类型
     */
    public abstract MappingItemWithOrgInvoiceServiceImp.BillType getBillType();

    /**
     * 子类可以重载
     */
    public String getTaxRegNum() {
        // Default empty tax registration number; showDeleteAttachPage passes it into the request.
        return "";
    }

    /**
     * 子类可以根据返回值处理返回数据
     * @param closedCallBackEvent
     */
    @Override
    @SdkDeprecated
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A progress-dialog close is handled first and stops here; mobile pages stop next because
        // they report through customEvent. The raw return data is logged against the bill number.
        // Attachment deletion runs before the null check, so it happens even when nothing was
        // returned.
        if (progressCloseCallBack(closedCallBackEvent.getActionId())) {
            return;
        }
        if (!isPc()) {
            return;
        }
        Object returnData = closedCallBackEvent.getReturnData();
        String billNo = "";
        IDataEntityProperty billNoProp = getModel().getProperty("billno");
        if (billNoProp != null) {
            billNo = (String) getModel().getValue("billno");
        }
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, billNo,
                ResManager.loadKDString("【发票云】发票云PC前端返回", "ImportInvoice_0", "fi-er-formplugin", new Object[0]),
                String.format(ResManager.loadKDString("【发票云】发票云PC前端返回过来的数据为:%s", "ImportInvoice_1", "fi-er-formplugin", new Object[0]), JSON.toJSONString(returnData)));
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent(closedCallBackEvent));
        if (returnData == null) {
            return;
        }

        String actionId = closedCallBackEvent.getActionId();

        if (StringUtils.equals(actionId, "delete_attach_callback_key")) {
            return;
        }

        InvoiceFormPluginService invoiceFormPluginService = InvoicePluginServiceFactory.getInstance();
        //选择星瀚中的发票池
        if (StringUtils.equals(actionId, "selectBillingPool")) {
            invoiceFormPluginService = InvoicePluginServiceFactory.getXhInvoiceService();
        }
        log.info("actionId:" + actionId + ",getCloseCallBackKey:" + getCloseCallBackKey() + ",checkCacheClickKey:" + checkCacheClickKey(actionId));
        // The import path runs when the action id matches the subclass's close key, or when
        // checkCacheClickKey accepts it.
        if (StringUtils.equals(actionId, getCloseCallBackKey()) || checkCacheClickKey(actionId)) {
            try {
                // Registers a BigDecimal deserializer on fastjson's global ParserConfig, which
                // also covers later parses anywhere in the process. Null parses to ZERO and
                // unparsable text falls back to ZERO. Example: "12.50" gives 12.50, "abc" gives 0.
                ParserConfig.getGlobalInstance().putDeserializer(java.math.BigDecimal.class,
                        new ObjectDeserializer() {
                            @Override
                            public BigDecimal deserialze(DefaultJSONParser defaultJSONParser, Type type, Object o) {
                                Object value = defaultJSONParser.parse();
                                if (value == null) {
                                    return BigDecimal.ZERO;
                                } else {
                                    BigDecimal parseValue = null;
                                    try {
                                        parseValue = new BigDecimal(String.valueOf(value));
                                    } catch (Exception e) {
                                        parseValue = BigDecimal.ZERO;
                                    }
                                    return parseValue;
                                }
                            }

                            @Override
                            public int getFastMatchToken() {
                                // Token 0 is returned as the fast-match token.
                                return 0;
                            }
                        });

                afterImportInvoicePCandMob(invoiceFormPluginService, closedCallBackEvent, null);
            } catch (Exception e) {
                // Import failures are logged and shown as an error; the extension finish hook
                // below still runs.
                log.error(e);
                getView().showErrorNotification(e.getMessage());
            }
        } else if (StringUtils.equals(actionId, "editinvoice")) {
            // The edit-invoice callback uses the same service selection but goes to the edit
            // handler instead of the import path.
            invoiceFormPluginService.afterEditInvoicePC(this, new InvoiceEvent(closedCallBackEvent));
        }
        log.info("【发票导入】发票导入处理完成后，二开执行后续操作。");
        IFormView view = getExtView();
        // finish is called on the extension view for every PC callback that got past the earlier
        // returns, including action ids that matched neither branch.
        afterSelectInvoicePluginProxy.callReplace(afterSelectInvoice -> {
            afterSelectInvoice.finish(view);
            return null;
        });
        log.info("【发票导入】发票导入处理完成后，二开执行后续操作结束。");
    }

    /**
     * 发票导入处理完成后，二开执行后续操作
     */
    protected void afterImportInvoicePCandMob(InvoiceFormPluginService invoiceFormPluginService,
                                              ClosedCallBackEvent closedCallBackEvent, CustomEventArgs e) throws Exception {
        // Without the "automapinvoice" field, or with it off, the import runs inline on this
        // thread. With it on, the background route is taken only when ((PC and the click key is
        // "selectinvoice") or mobile) and the batch exceeds the configured threshold.
        IDataEntityProperty automapinvoiceProp = getModel().getProperty("automapinvoice");
        IFormView view = getView();
        boolean isAutoMapInvoice = false;
        // 主表存在该字段时才判断
        if (automapinvoiceProp != null) {
            // The cast requires the field value to be a non-null Boolean.
            isAutoMapInvoice = (boolean) getModel().getValue("automapinvoice");
        }

        if (!isAutoMapInvoice) {
            if (isPc()) {
                invoiceFormPluginService.afterImportInvoicePC(this, new InvoiceEvent(closedCallBackEvent));
            } else {
                invoiceFormPluginService.afterImportInvoiceMob(this, new InvoiceEvent(e));
            }
            return;
        }
        //是否从表头导入
        boolean isHeadImport = StringUtils.equals(getClickKey(), "selectinvoice");
        boolean isEnableSyn = isEnableSynAfterImport(closedCallBackEvent, e);
        log.info("getClickKey：" + getClickKey() + " isEnableSynAfterImport:" + isEnableSyn);
        if ((isPc() && isHeadImport || !isPc()) && isEnableSyn) {
            // The modal progress bar requests a callback; its close returns to closedCallBack as
            // "er_progressbar" and is handled by progressCloseCallBack.
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("formId", "er_progressbar");
            paramMap.put("showType", ShowType.Modal);
            paramMap.put("needCallBack", Boolean.TRUE);
            ShowPageUtils.showWebForm(paramMap, this);
            // isSyn is set before the task starts, so process() publishes percentages and getView
            // can switch to the proxy view.
            getView().getPageCache().put("isSyn", "true");
            // Runs with the view captured above and the current request context. Only the first
            // error message is kept in the cache, later ones are ignored, and the finally block
            // forces the percent to 100.
            ThreadService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        afterImportInvoice(invoiceFormPluginService, closedCallBackEvent, e);
                        view.getActionResult();
                    } catch (Exception ex) {
                        String error = ErCloudFrameworkCache.getValueByPageId(view.getPageId(), "task_error");
                        if (error != null && !error.isEmpty()) {
                            return;
                        }
                        ErCloudFrameworkCache.putValueByPageId(view.getPageId(), "task_error", ex.getMessage());
                    } finally {
                        ErCloudFrameworkCache.putValueByPageId(view.getPageId(), "task_percent", "100");
                    }
                }
            }, TaskType.ER_WORK_TASK, RequestContext.get());
        } else {
            if (isPc()) {
                invoiceFormPluginService.afterImportInvoicePC(this, new InvoiceEvent(closedCallBackEvent));
            } else {
                invoiceFormPluginService.afterImportInvoiceMob(this, new InvoiceEvent(e));
            }
        }
    }

    /**
     * 按PC端或移动端调用发票导入后的处理
     *
     * @param invoiceFormPluginService
     * @param closedCallBackEvent
     * @param e
     * @throws Exception
     */
    protected void afterImportInvoice(InvoiceFormPluginService invoiceFormPluginService, ClosedCallBackEvent closedCallBackEvent, CustomEventArgs e) throws Exception {
        // Same PC and mobile dispatch as the inline branches of afterImportInvoicePCandMob.
        if (isPc()) {
            invoiceFormPluginService.afterImportInvoicePC(this, new InvoiceEvent(closedCallBackEvent));
        } else {
            invoiceFormPluginService.afterImportInvoiceMob(this, new InvoiceEvent(e));
        }
    }

    /**
     * 是否使用同步
     *
     * @param closedCallBackEvent
     * @param event
     * @return
     */
    protected Boolean isEnableSynAfterImport(ClosedCallBackEvent closedCallBackEvent, CustomEventArgs event) throws Exception {
        // Gathers the returned invoices and turns them into a count of work units. Each invoice
        // type with an enabled merge rule of mergetype "2" counts once, and every other invoice
        // counts separately. Returns true only when that count exceeds the configured threshold.
        List<InvoiceVO> invoiceDatas = null;
        if (isPc()) {
            // The alternative cloud format is used when that cloud is enabled globally or the
            // action came from the billing pool.
            boolean isXhInvoiceService = KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() ||
                    StringUtils.equals(closedCallBackEvent.getActionId(), "selectBillingPool");
            Object returnData = closedCallBackEvent.getReturnData();
            if (isXhInvoiceService) {
                // A return value that is not a JSONObject leaves the list null, and the method
                // then returns false.
                if (returnData instanceof JSONObject) {
                    JSONObject importInvoiceReturnData = (JSONObject) returnData;
                    String jsonString = importInvoiceReturnData.toJSONString();
                    SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(jsonString, SimpleXhInvoiceVO.class);
                    if (simpleXhInvoiceVO == null) {
                        return false;
                    }
                    List<InvoiceVO> invoiceData = simpleXhInvoiceVO.getInvoiceData();
                    // If the parsed object has no invoiceData, the raw "data" array is used; when
                    // both are missing the method returns false.
                    if (invoiceData == null) {
                        // 有的返回为data字段，有的返回为invoiceData字段
                        JSONArray data = importInvoiceReturnData.getJSONArray("data");
                        if (data == null) {
                            return false;
                        } else {
                            List<InvoiceVO> invoiceVOS = data.toJavaList(InvoiceVO.class);
                            simpleXhInvoiceVO.setInvoiceData(invoiceVOS);
                        }
                    }
                    invoiceDatas = simpleXhInvoiceVO.getInvoiceData();
                }
            } else {
                // Otherwise the return data is a string map. Only state "0" proceeds, with "msg"
                // holding comma-separated serial numbers.
                Map<String, String> returnMap = (Map<String, String>) returnData;
                // Queried invoices are also stored back into the same return-data map under
                // "isquery", so the event passed on to later handling carries them.
                if ("0".equals(returnMap.get("state"))) {
                    String serialNosStr = returnMap.get("msg");
                    serialNosStr = StringUtils.defaultIfBlank(serialNosStr, "");
                    String[] serialNoArr = serialNosStr.split(",");
                    Set<String> serialNos = Arrays.stream(serialNoArr).collect(Collectors.toSet());
                    try {
                        if (serialNos != null && !serialNos.isEmpty()) {
                            QueryInvoiceDetailBO queryInvoiceDetailBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(this, serialNosStr);
                            List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO, getAfterSelectInvoicePluginProxy());
                            if (!CollectionUtils.isEmpty(invoiceVOs)) {
                                returnMap.put("isquery", JSONArray.toJSONString(invoiceVOs));
                            }
                            invoiceDatas = invoiceVOs;
                        }
                    } catch (InvoiceCloudException e) {
                        // An InvoiceCloudException is only logged, leaving the list null, so the
                        // method returns false; any other exception is rethrown as a KDException.
                        log.error(e);
                    } catch (Exception e) {
                        throw new KDException(ThrowableHelper.toString(e));
                    }
                }
            }
        } else {

            // Mobile reads the serial numbers out of the event's return message and queries them
            // without passing the extension proxy.
            InvoiceEvent invoiceEvent = new InvoiceEvent(event);
            String msg = (String) invoiceEvent.getReturnData();
            String serialNosStr = InvoicePluginUtils.getOutSideInvoiceSerialNos(msg);
            if(!StringUtils.isBlank(serialNosStr)){
                QueryInvoiceDetailBO queryInvoiceDetailBO = InvoicePluginUtils.buildQueryInvoiceDetailBO(this, serialNosStr);
                List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
                if (!CollectionUtils.isEmpty(invoiceVOs)) {
                    this.isqueryInvoiceMap = new HashMap();
                    this.getQueryInvoiceMap().put("isquery", JSONArray.toJSONString(invoiceVOs));
                }
                invoiceDatas = invoiceVOs;
            }
        }
        if (invoiceDatas != null && invoiceDatas.size() > 0) {
            // Invoices are grouped by type so that each merge-rule type counts only once.
            Map<String, List<InvoiceVO>> invoiceTypeMap = invoiceDatas.stream().collect(Collectors.groupingBy(InvoiceVO::getInvoiceType));

            Set<String> invoicetypes = new HashSet<>(invoiceTypeMap.keySet());
            // InvoiceTypeEnum.key_11 is always added to the filter. It widens only the set of
            // loaded rules; counting walks the invoice types actually present.
            invoicetypes.add(InvoiceTypeEnum.key_11.getValue());
            QFilter qFilter = new QFilter("invoicetype", "in", invoicetypes);
            qFilter.and("enable", "=", "1");
            qFilter.and("mergetype", "=", "2");
            // Rules come from the cache and are grouped by their invoice type; only key membership
            // is used below.
            Map<Object, DynamicObject> invoiceMergeRule = BusinessDataServiceHelper.loadFromCache(
                    "er_invoicemergerule", "id,invoicetype", new QFilter[]{qFilter});
            Map<String, List<DynamicObject>> invoiceMergeRuleMap = invoiceMergeRule.values().stream().collect(
                    Collectors.groupingBy(rule -> rule.getString("invoicetype")));

            // Example: five invoices of a type with a rule plus three of a type without one give 1
            // + 3 = 4, which is true for a threshold of 3 and false for 4.
            int ruleSize = 0;
            for (Map.Entry<String, List<InvoiceVO>> typeKey : invoiceTypeMap.entrySet()) {
                if (invoiceMergeRuleMap.containsKey(typeKey.getKey())) {
                    ruleSize++;
                } else {
                    List<InvoiceVO> vos = typeKey.getValue();
                    if (vos != null) {
                        ruleSize += vos.size();
                    }
                }
            }
            int synImportInvoiceValue = ErStdConfig.getSynImportInvoiceValue();
            log.info("ruleSize：" + ruleSize + " SynImportInvoiceValue:" + synImportInvoiceValue);
            if (ruleSize > synImportInvoiceValue) {
                return true;
            }
        }
        return false;
    }

    /**
     * 处理进度条弹窗关闭的回调
     *
     * @param event
     * @return
     */
    private boolean progressCloseCallBack(String event) {
        // Handles only "er_progressbar". It refreshes the view, clears the percent and isSyn,
        // shows and then clears any cached task error or tip message, and returns true so
        // closedCallBack stops.
        log.info("closedCallBackEvent.getActionId():" + event);
        if (StringUtils.equals("er_progressbar", event)) {
            getView().updateView();
            String pageId = getView().getPageId();
            ErCloudFrameworkCache.removeCache(pageId, "task_percent");
            getView().getPageCache().remove("isSyn");
            String taskError_cache_key = "task_error";
            Object taskError = ErCloudFrameworkCache.getValueByPageId(pageId, taskError_cache_key);
            if (StringUtils.isNotBlank((CharSequence) taskError)) {
                getView().showMessage(
                        ResManager.loadKDString("部分数据导入异常，详情如下。", "EntryImportBillFormPlugin_1", "fi-er-formplugin", new Object[0]),
                        (String) taskError, MessageTypes.Default);
                ErCloudFrameworkCache.removeCache(pageId, taskError_cache_key);
            }
            String synTipMessage = "synTipMessage";
            Object synTipMessageError = ErCloudFrameworkCache.getValueByPageId(pageId, synTipMessage);
            if (StringUtils.isNotBlank((CharSequence) synTipMessageError)) {
                getView().showMessage((String) synTipMessageError);
                ErCloudFrameworkCache.removeCache(pageId, synTipMessage);
            }
            return true;
        }
        return false;
    }


    /**
     * 子类可以根据返回值处理返回数据
     *
     * @param e
     */
    public void customEvent(CustomEventArgs e) {
        // Mobile only. It logs the collected serial message, handles attachment deletion, and
        // imports only when this plugin is a mobile client, the event name matches its custom
        // event name ignoring case, and a click key is cached.
        if (isPc()) {
            return;
        }
        //单据可能没有该属性
        String billNo = "";
        if (getModel().getProperty("billno") != null) {
            billNo = (String) getModel().getValue("billno");
        }
        String msg = e.getEventArgs();
        String eventName = e.getEventName();
        log.info("【发票云】外部 发票助手返回事件名称：" + eventName + "，返回：" + msg);
        InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.INVOICE_ORI_INFO, billNo,
                ResManager.loadKDString("采集发票序列号", "ImportInvoice_4", "fi-er-formplugin", new Object[0]), msg);
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent(e));
        if (this instanceof InvoiceMobClientInterface
                && ((InvoiceMobClientInterface) this).getCustomeEventName().equalsIgnoreCase(eventName)
                && isCurrentClickKey()) {

            try {
                //外部参照
                InvoiceFormPluginService invoiceFormPluginService = InvoicePluginServiceFactory.getOutSideInvoiceService();
                // The outside-reference service handles mobile imports; afterwards the finish hook
                // runs on this plugin's view.
                afterImportInvoicePCandMob(invoiceFormPluginService, null, e);
                log.info("发票导入处理完成后，二开执行后续操作");
                afterSelectInvoicePluginProxy.callReplace(afterSelectInvoice -> {
                    afterSelectInvoice.finish(getView());
                    return null;
                });
                log.info("end 发票导入处理完成后，二开执行后续操作");
                // Delete mode is re-applied so that newly added rows get the right delete-button
                // visibility.
                invoiceDeletePageRule(isDeleting());
            } catch (Exception ex) {
                log.error(ex);
                getView().showErrorNotification(ex.getMessage());
            }
        }
    }

    /**
     * 获取当前视图，子类可重写，如当前单据是列表，需要通过扩展视图控件，获取当前操作的页面视图
     */
    public IFormView getExtView() {
        // Defaults to the same view; getCurrentPageInvoiceSerialNos, processInvoiceVO and the
        // finish hooks use whatever this returns.
        return getView();
    }

    /**
     * 外部参照编辑发票
     */
    public void editInvoice(String oldSerialNo, InvoiceVO invoiceVO) {
    }

    /**
     * 获取单据的费用承担公司
     *
     * @return
     */
    public DynamicObject getCostCompanyDO() {
        // Returns the value stored under getCostCompanyKey(), "costcompany" by default, or null
        // when it is unset.
        return (DynamicObject) this.getModel().getValue(getCostCompanyKey());
    }


    /**
     * 是否使用费用发生日期
     *
     * @return
     */
    protected abstract boolean isUseExpenseDate();

    /**
     * 导入星瀚发票
     *
     * @param plugin
     * @param simpleXhInvoiceVO
     * @return true:表示处理成功；false：表示处理失败
     */
    protected boolean handleXhInvoice(AbstractImportInvoicePlugin plugin, SimpleXhInvoiceVO simpleXhInvoiceVO, IDataModel model) {
        // The model argument is not used. The import runs on the given plugin, but the finish hook
        // uses this plugin's proxy and view. Precondition: getInvoiceData() must be non-null; an
        // empty list returns false with nothing imported.
        List<InvoiceVO> queryInvoiceDetail = simpleXhInvoiceVO.getInvoiceData();//星瀚发票云返回的发票信息
        if (!queryInvoiceDetail.isEmpty()) {
            //发票导入
            plugin.executeProcess(queryInvoiceDetail);
            //处理完成后二开执行后续操作
            log.info("发票导入处理完成后，二开执行后续操作");
            afterSelectInvoicePluginProxy.callReplace(afterSelectInvoice -> {
                afterSelectInvoice.finish(getView());
                return null;
            });
            log.info("end 发票导入处理完成后，二开执行后续操作");
            return true;
        } else {
            log.info("星瀚发票云返回发票数据为空");
            return false;
        }
    }

    /**
     * Default control key for the attachment panel; subclasses can return a different key.
     */
    public String getAttachmentPanelId() {
        return "attachmentpanel";
    }

    /**
     * 获取单据中的人员的公司
     * 子类实现
     *
     * @param billEntity
     * @return
     */
    protected abstract DynamicObject getCompany(DynamicObject billEntity);

    /**
     * 获取单据中的人员的公司 调用getCompany(billEntity)获取
     *
     * @return
     */
    protected DynamicObject getCompany() {
        // Passes the full bill entity to the subclass's getCompany.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        return getCompany(dataEntity);
    }


    /**
     * 获取发票币别
     *
     * @return
     */
    protected Long getInvoiceCurrency() {
        // Falls back to 1 when there is no bill, no company id, or no invoice cloud config. The
        // source depends on ErStdConfig: the cost company's cloud config currency, or a system
        // parameter keyed by the person's company. Example: cloud-config source with an
        // unconfigured cost company gives 1.
        DynamicObject bill = this.getModel().getDataEntity(true);
        if (bill == null) {
            return 1L;
        }
        boolean isFromInvoiceCloud = ErStdConfig.getInvoiceConfigFrom();
        Long companyId =
                isFromInvoiceCloud ? ErCommonUtils.getPk(getCostCompanyDO()) : ErCommonUtils.getPk(getCompany());
        if (companyId == null) {
            return 1L;
        }
        if (isFromInvoiceCloud) {
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(companyId);
            return config != null ? config.getInvoiceCurrency().longValue() : 1L;
        }
        return SystemParamterUtil.getInvoiceEntryCurrency(companyId);
    }


    /**
     * 获取单据的组织间承担设置
     *
     * @return
     */
    protected boolean isOrgOffset() {
        // Compares the person's company with the cost company through the offset utility.
        return InvoiceOffsetUtils.deductibleOfTaxPayer(ErCommonUtils.getPk(getCompany()), ErCommonUtils.getPk(getCostCompanyDO()));
    }

    /**
     * @return 是否导入不可抵扣金额
     */
    protected boolean isNonOffsetImportTaxAmount() {
        // Keyed by the cost company's id, which may be null when no cost company is set.
        return KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmount(ErCommonUtils.getPk(getCostCompanyDO()));
    }

    /**
     * 是否是当前按钮
     *
     * @return
     */
    private boolean isCurrentClickKey() {
        // Since getClickKey reads the same cache key, this is true exactly when a non-blank key is
        // cached, unless a subclass overrides getClickKey.
        String key = getPageCache().get("invoice.ClickKey");
        if (StringUtils.isBlank(key)) {
            return false;
        }
        if (StringUtils.equals(getClickKey(), key)) {
            return true;
        }
        return false;
    }

    /**
     * Also written by importInvoiceMob before it opens the mobile page, so the later customEvent
     * passes isCurrentClickKey.
     */
    protected void setClickKey(String key) {
        getPageCache().put("invoice.ClickKey", key);
    }

    protected String getClickKey() {
        return getPageCache().get("invoice.ClickKey");
    }


    public PluginProxy<AfterSelectInvoice> getAfterSelectInvoicePluginProxy() {
        return afterSelectInvoicePluginProxy;
    }

    /**
     * 执行发票导入后的扩展服务
     */
    private void loadAfterProcessExtServiceI(InvoiceContext context) {
        // The after-process extension service is optional; nothing runs when the factory returns
        // none.
        IAfterProcessExtService afterService = InvoiceServiceFactory.getSingletonService(IAfterProcessExtService.class);
        if (null != afterService) {
            afterService.afterProcess(getView(), context);
        }
    }

    /**
     * 刷新数据
     */
    @SdkDeprecated
    protected void loadAfterProcessUpdateData(InvoiceContext context) {
        // Sets "iscurrency" to true when no currency was collected, or when the only value
        // collected is null or 0. Example: {null} or {0} sets it, while {5} or {null, 5} leaves it
        // unchanged. Forms without the field are skipped.
        if (this.getModel().getProperty("iscurrency") != null) {
            Set<Long> invoiceCurrencyId = context.getInvoiceEntryBOs().stream().map(bo -> bo.getInvoiceCurrencyId()).collect(Collectors.toSet());
            if (invoiceCurrencyId.isEmpty() || (invoiceCurrencyId.size() == 1 && (invoiceCurrencyId.contains(null) || invoiceCurrencyId.contains(0L)))) {
                this.getModel().setValue("iscurrency", true);
            }
        }
    }

    /**
     * cardgrid 分页条单击时刷新删除状态
     * @param pagerClickEvent
     */
    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        // A page change renders different rows, so delete mode is re-applied to them.
        invoiceDeletePageRule(isDeleting());
    }

    /**
     * 处理页面按钮展示问题
     */
    protected void loadAfterProcessUpdateView() {
        // After an import the auto-map switch is disabled, then the helper adjusts the collapse
        // state on the extension view.
        getView().setEnable(Boolean.FALSE, "automapinvoice");
        InvoiceHelper.setInvoiceContainCollapse(getExtView());
    }

    /**
     * Reports the isNewPlugin field, false unless a subclass sets it.
     */
    public boolean isNewPlugin() {
        return isNewPlugin;
    }

    /**
     * Subclasses override this when their cost company field has a different key.
     */
    protected String getCostCompanyKey() {
        return "costcompany";
    }

    /**
     * 移动端打开发票导入页面
     *
     * @param key
     */
    protected void importInvoiceMob(String key) {
        // The click key is cached first. The org comes from the cost company, or from the request
        // context when none is set. A missing cloud config or a blank registered firm name shows a
        // tip and stops before the page opens.
        setClickKey(key);
        Object costCompany = getCostCompanyDO();

        long orgId;
        if (costCompany == null) {
            RequestContext requestContext = RequestContext.get();
            orgId = requestContext.getOrgId();
        } else {
            orgId = ((DynamicObject) costCompany).getLong("id");
        }
        // 判断是否有配置发票云
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(Long.valueOf(orgId));
        if (config == null) {
            getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。",
                    "ImportInvoiceForTripReimGridMobPlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }
        if (StringUtils.isBlank(config.getFirmname())) {
            getView().showTipNotification(ResManager.loadKDString("当前费用承担公司的企业工商登记名称未填写，请联系管理员设置后再导入发票。",
                    "ImportInvoiceForTripReimGridMobPlugin_1", "fi-er-formplugin", new Object[0]));
            return;
        }
        log.info("打开小程序，选择发票");

        IDataModel model = getExtView().getModel();
        DynamicObject dataEntity = model.getDataEntity();
        Long billId = (Long) dataEntity.getPkValue();

        // An unsaved bill, with a null or 0 id, gets a newly generated id written to the model, so
        // the import request and later callbacks refer to a fixed bill id.
        if (billId == null || Objects.equals(billId, 0L)) {
            billId = ORM.create().genLongId(model.getDataEntityType());
            model.setValue("id", billId);
        }
        ImportInvoiceIframeUrlReqParam importRequestParam = new ImportInvoiceIframeUrlReqParam();
        importRequestParam.setBillId(String.valueOf(billId));
        importRequestParam.setInvoiceCompanyId(orgId);
        importRequestParam.setTaxRegNum(config.getTaxRegnum());
        importRequestParam.setEntityName(dataEntity.getDataEntityType().getName());
        InvoiceService.getInstanceService().showImportInvoicePageInMob(this, model,
                new CloseCallBack(this, IMPORT_INVOICE_IN_MOB), importRequestParam);
    }


    /**
     * 子类可重写以追加发票校验器
     *
     * @return 扩展的发票校验器
     */
    protected List<InvoiceValidator> addInvoiceValidators() {
        // Default null, which registerInvoiceValidators treats as no extra validators.
        return null;
    }

    @Override
    public IFormView getView() {
        // Returns a new proxy on each call, but only while both isSyn and isProxyView are set,
        // which is the extension-service window of executeProcess in sync mode. The flags are read
        // through super.getView() so this method does not call itself.
        if (super.getView().getPageCache().get("isSyn") != null && ErCloudFrameworkCache.getValueByPageId(super.getView().getPageId(), "isProxyView") != null) {
            return new SynInvoiceViewProxy(super.getView()).getInstance();
        }
        return super.getView();
    }


    /**
     * Null until the mobile branch of isEnableSynAfterImport stores query results.
     */
    public Map getQueryInvoiceMap() {
        return isqueryInvoiceMap;
    }


    /**
     * Holds the entry name and row indices of a pending deletion; confirmCallBack reads it from
     * the page cache under DELETE_ENTRY_CALLBACK once the user confirms.
     */
    private static class ConfirmTransferBO {
        private String entryName;
        private boolean isOK;
        private List<Integer> deleteIds;

        public boolean isOK() {
            return isOK;
        }

        public void setOK(boolean OK) {
            isOK = OK;
        }

        public List<Integer> getDeleteIds() {
            return deleteIds;
        }

        public void setDeleteIds(List<Integer> deleteIds) {
            this.deleteIds = deleteIds;
        }

        public String getEntryName() {
            return entryName;
        }

        public void setEntryName(String entryName) {
            this.entryName = entryName;
        }
    }

}
