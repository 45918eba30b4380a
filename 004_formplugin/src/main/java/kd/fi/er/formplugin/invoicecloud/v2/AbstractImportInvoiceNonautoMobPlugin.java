/*
 * Base for mobile reimbursement forms that import invoices from the invoice cloud without
 * automatic mapping. processInvoiceVO builds the service chain, and subclasses supply the check,
 * the bill type, the entry-existence message and the relate popup form. Import results come back
 * in closedCallBack: invoices are saved through handleXhInvoice, then attachments are saved and
 * the page rules are refreshed. The "relatelabelap" click opens the expense or trip relate popup,
 * and "relateimportlabelap" starts a mobile import. Whenever an invoice, expense or trip entry
 * loses rows while the automapinvoice field is off, afterDelete clears stale links between those
 * entries.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FlexBeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.InvoiceVo2BoService.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService.PubReimburseBeforeImportInvoiceServiceImpl;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bill.BillOfInvoice;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoiceMobClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.model.InvoiceEvent;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.fi.er.formplugin.invoicecloud.v2.util.RelateExpenseOrTripItemAndInvoiceUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * desc: Abstract implementation for non-auto invoice import plugins on mobile
 *
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class AbstractImportInvoiceNonautoMobPlugin
    extends AbstractImportInvoiceNonautoPlugin
    implements InvoiceMobClientInterface {

    private static final Log log = LogFactory.getLog(ImportInvoiceForDailyReimMobPlugin.class);

    // Builds the import chain for mobile: remove duplicates, pre-handle, copy VO to BO, offset
    // amounts, pre-import business handling, then create invoice entries. If check(...) returns
    // true, the method returns before addProcessServices, so none of these services are
    // registered.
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
        Object supplementinvoice = getPageCache().get("supplementinvoice");
        // The page cache holds strings, so only the exact value "true" marks this import as a
        // supplement. The cast assumes getCopyInvoiceVoToBoServiceImpl returns a
        // CopyInvoiceVOToInvoiceEntryBOServiceImpl; any other implementation throws
        // ClassCastException here.
        if ("true".equals(supplementinvoice)) {
            ((CopyInvoiceVOToInvoiceEntryBOServiceImpl)copyInvoiceVOToInvoiceEntryBOService).setSupplement(true);
        }
        // 冲减金额，涉及明细金额和发票表头金额回写
        IInvoiceService offsetAmountInvoiceService = getOffsetInvoiceServiceImpl(invoiceContext);
        // 单据业务信息前置处理。
        IInvoiceService beforeImportInvoiceService = new PubReimburseBeforeImportInvoiceServiceImpl(invoiceContext,
            getView());
        // createInvoiceentry
        IInvoiceService createInvoiceEntryServiceImpl = getCreateInvoiceService(invoiceContext);
        // Services are handed over in the same order they were built above. The offset step
        // follows the VO-to-BO copy and comes before entry creation.
        addProcessServices(removeDuplicateInvoiceService,
            addInvoiceItemService,
            copyInvoiceVOToInvoiceEntryBOService,
            offsetAmountInvoiceService,
            beforeImportInvoiceService,
            createInvoiceEntryServiceImpl);
    }

    // Deleting a single row and clearing a whole entry both reach afterDelete with the entry key,
    // so the cleanup rules stay in one place.
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        afterDelete(name);
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        String name = e.getEntryProp().getName();
        afterDelete(name);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first change in the change set is read. Switching automapinvoice on forces
        // needsuppleinvoice to "0", while switching it off leaves needsuppleinvoice as it was.
        if ("automapinvoice".equals(key)) {
            Object automapinvoice = e.getChangeSet()[0].getNewValue();
            if (Boolean.parseBoolean(automapinvoice.toString())) {
                getModel().setValue("needsuppleinvoice", "0");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Refreshes whether the automapinvoice field can be edited once the bill data is bound.
        // afterDelete repeats this refresh after invoice rows are removed.
        InvoiceUtils.updateAutomapinvoiceEnable(getView(), new String[]{"automapinvoice"});
    }

    protected abstract BillOfInvoice getBillOfInvoice();

    protected abstract boolean check(InvoiceContext invoiceContext);

    /**
     * 监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Both labels registered here are dispatched by key in click(); any other key falls
        // through the switch and does nothing.
        addClickListeners(new String[]{"relateimportlabelap", "relatelabelap"});
    }

    /**
     * 监听事件触发
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control)source;
            String key = ctl.getKey();
            switch (key) {
                // Relating is refused when the subclass reports a missing entry or when
                // invoiceentry has no rows. Only after both checks pass are row ids assigned and
                // the floating popup opened.
                case "relatelabelap":
                    String checkEntryEmptyMsg = checkEntryExistBeforeRelate();
                    if (StringUtils.isNotEmpty(checkEntryEmptyMsg)) {
                        getView().showTipNotification(checkEntryEmptyMsg);
                        return;
                    }
                    if (!checkBeforeRelate("invoiceentry")) {
                        getView().showTipNotification(
                            ResManager.loadKDString("请先导入发票。", "ErNoAutoMapMobPlugin_1", "fi-er-formplugin"));
                        return;
                    }
                    // New rows still carry primary key 0, so they need real ids before the popup
                    // can refer to them. The popup's close callback uses the relate form id as its
                    // action id.
                    setBillEntryid();
                    setEntryid("invoiceentry");
                    MobileFormShowParameter showParameter = new MobileFormShowParameter();
                    showParameter.setFormId(getRelateFormId());
                    showParameter.getOpenStyle().setShowType(ShowType.Floating);
                    showParameter.setCloseCallBack(new CloseCallBack(this, getRelateFormId()));
                    this.getView().showForm(showParameter);
                    break;
                case "relateimportlabelap":
                    // The clicked key is passed on, so the import runs under
                    // "relateimportlabelap", the same value getClickKey and getCloseCallBackKey
                    // return.
                    importInvoiceMob(key);
                    break;
                default:

            }
        }
    }

    // The event handlers from here to beforeDeleteRow have empty bodies and do not call super, so
    // those events do nothing at this level.
    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {

    }

    public void flexBeforeClosed(FlexBeforeClosedEvent e) {

    }

    @Override
    public void afterLoadData(EventObject e) {

    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {

    }

    /**
     * 是否可进行行程关联校验
     *
     * @param entry 分录标识(invoiceentry expenseentryentity等)
     * @return 分录不为空时返回 true
     */
    protected boolean checkBeforeRelate(String entry) {
        // 判断分录是否为空
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        // Returns true exactly when the entry has at least one row; an empty entry gives false.
        if (collection.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * 移动端返回事件折叠回调
     *
     * @param event 事件信息
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The superclass handling runs first; the invoice-cloud branch below reacts only to the
        // action id "IMPORT_INVOICE_IN_MOB".
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            // JSON return data is re-serialized into a SimpleXhInvoiceVO, and the raw JSON is
            // written to the invoice log. Invoices are saved only when invoiceData is non-empty.
            // If saving fails, the page rules are refreshed and the method returns, which skips
            // the attachment save and also handleDeleteAttachment at the end.
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject)returnData;
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(),
                    SimpleXhInvoiceVO.class);
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST,
                    "",
                    ResManager.loadKDString("【发票云】发票云移动端返回",
                        "ImportInvoice_2",
                        "fi-er-formplugin"),
                    String.format(
                        ResManager.loadKDString("【发票云】发票云移动端返回过来的数据为:%s",
                            "ImportInvoice_3",
                            "fi-er-formplugin"),
                        importInvoiceReturnData.toJSONString()));
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty()) {
                    // 保存发票
                    if (!handleXhInvoice(this, simpleXhInvoiceVO, getModel())) {
                        invoiceDeletePageRule(isDeleting());
                        return;
                    }
                }

                // 保存图片
                InvoicePluginUtils.saveAttachment(this, getView(), simpleXhInvoiceVO.getAttachData());
            } else {
                // Return data that is not a JSONObject is only used in a dev environment with the
                // mobile data simulator switched on; otherwise it is ignored.
                if (ErStdConfig.isDev() && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                    // 开发环境且开启数据模拟器时进行移动端测试
                    InvoicePluginUtils.mobTest(this, returnData);
                }
            }
            // 控制发票相关的下拉，通过 页面缓存 与 自动关联发票 进行控制。
            invoiceDeletePageRule(isDeleting());
        }
        // Runs for every close callback, not only import ones, unless a failed invoice save
        // returned earlier.
        InvoicePluginUtils.handleDeleteAttachment(this, new InvoiceEvent<>(event));
    }

    /**
     * 移动端自定义事件，发票云返回主动剔除。
     * @return 事件key
     */
    @Override
    public String getCustomeEventName() {
        // Name of the mobile custom event that is raised once the invoice cloud has returned.
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    protected String getCloseCallBackKey() {
        // On mobile the close-callback key and the click key are the same label key, so a
        // returning import matches the click that started it.
        return "relateimportlabelap";
    }

    @Override
    protected String getClickKey() {
        return "relateimportlabelap";
    }

    /**
     * 关联行程费用时验证对应分录是否有数据
     *
     * @return 错误信息，为空则验证通过。
     */
    protected abstract String checkEntryExistBeforeRelate();

    /**
     * 设置billentryid为当前的分录id
     *
     */
    protected abstract void setBillEntryid();

    // Gives a generated long id to every row whose primary key is still 0, using "<view entity
    // id>.<entry>" as the id-generation key; for example, view entity "X" and entry "invoiceentry"
    // give "X.invoiceentry". The cast assumes primary keys are Long values.
    protected void setEntryid(String entry) {
        DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection(entry);
        String entity = getView().getEntityId() + "." + entry;
        collection.forEach(m -> {
            Long entryId = (Long)m.getPkValue();
            // 0L is boxed to Long, so only a Long zero key matches; a null key is left unchanged.
            if (Objects.equals(entryId, 0L)) {
                entryId = ORM.create().genLongId(entity);
                m.set("id", entryId);
            }

        });
    }

    /**
     * 关联时选择的费用弹框或行程弹框
     *
     * @return 弹框表单标识
     */
    protected abstract String getRelateFormId();

    // Only invoiceentry deletions refresh the automapinvoice enable state, but cleanup runs for
    // invoice, expense and trip entries alike.
    private void afterDelete(String name) {
        if (StringUtils.equalsIgnoreCase(name, "invoiceentry")) {
            InvoiceUtils.updateAutomapinvoiceEnable(getView(), new String[]{"automapinvoice"});
        }
        // Bills without an automapinvoice property are treated as having it off, which makes them
        // eligible for cleanup.
        boolean autoMapInvoice = false;
        if (getModel().getProperty("automapinvoice") != null) {
            autoMapInvoice = (boolean)getModel().getValue("automapinvoice");
        }
        // Cleanup is skipped while automapinvoice is on. It also does nothing for a bill that is
        // neither a daily, public nor trip reimbursement bill.
        if (Arrays.asList("invoiceentry", "expenseentryentity", "tripentry").contains(name) && !autoMapInvoice) {
            String entityId = getModel().getDataEntityType().getName();
            if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
                RelateExpenseOrTripItemAndInvoiceUtil.clearDirtExpenseAndInvoiceEntry(getView(),
                    BillOfInvoice.DailyReimburseBill);
            } else if (ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                RelateExpenseOrTripItemAndInvoiceUtil.clearDirtExpenseAndInvoiceEntry(getView(),
                    BillOfInvoice.DailyReimburseBill);
            } else if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
                RelateExpenseOrTripItemAndInvoiceUtil.clearDirtExpenseAndInvoiceEntry(getView(),
                    BillOfInvoice.TripReimburseBill);
            }
        }
    }
}
