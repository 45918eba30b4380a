/*
 * Imports, edits and re-validates invoice-cloud invoices on the PC form of a reimbursement bill,
 * working on the head entry invoiceentry and the item entry invoiceitementry. Toolbar clicks and
 * completed operations lead to the select page, the edit page, the invoice list or validation. An
 * edited invoice comes back through editInvoice, which patches the row in place when the invoice
 * type, the item count, the goods codes and the tax rates still match; otherwise it deletes the
 * row and re-imports the invoice through executeProcess. validateInvoice calls the validation API
 * once per row, writes the check status and serial numbers, then saves the bill. After load and
 * bind, the container collapse state, the validation summary and the automapinvoice button layout
 * are refreshed.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.kingdee.action.QueryBySerialNoAction;
import kd.fi.er.business.invoicecloud.provider.param.req.ValidateInvocieReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.ValidateInvocieRespParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.util.InvoiceJsonParseUtils;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.CheckStatus;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.clientInterface.InvoicePcClientInterface;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractImportInvoiceForReimPCPlugin extends AbstractImportInvoiceForReimPlugin implements InvoicePcClientInterface {

    /**
     * Logger shared by the dev import path, the edit path and the validation calls to record
     * failures and the reasons for re-importing.
     */
    private static final Log log = LogFactory.getLog(AbstractImportInvoiceForReimPCPlugin.class);


    /**
     * Item key of the edit button, reused as the close-callback key given to the edit page so the
     * page's reply is tied to this action.
     */
    public static final String EDIT_INVOICE = "editinvoice";



    /**
     * The import button key; itemClick compares clicked item keys with this value, so a subclass
     * that overrides it changes which button starts the dev import path.
     */
    @Override
    protected String getCloseCallBackKey() {
        return "selectinvoice";
    }

    /**
     * After the base load processing, the invoice rows may have changed, so the container state
     * and validation summary are refreshed here too.
     */
    @Override
    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        showIfInvoiceInfo();
        updateInvoiceValidateSummary(getView());
    }

    /**
     * Collapses the invoice container when invoiceentry has no rows and expands it otherwise (0
     * rows collapses, 3 rows expands), then lets PublicBillUtil decide the entry's visibility.
     */
    private void showIfInvoiceInfo(){
        int entryRowCount = this.getModel().getEntryRowCount("invoiceentry");
        AdvContainer invoiceAdvContainer = (AdvContainer) getControl("invoice_entry_container");
        if (entryRowCount > 0) {
            invoiceAdvContainer.setCollapse(false);
        } else {
            invoiceAdvContainer.setCollapse(true);
        }
        PublicBillUtil.showInvoiceEntry(getView());
    }


    /**
     * Refreshes the invoice container and summary, and adjusts the auto-map buttons only when a
     * cost company is set and invoice cloud is enabled for it; otherwise the button layout is left
     * as bound.
     */
    @Override
    @SdkDeprecated
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.showIfInvoiceInfo();
        this.updateInvoiceValidateSummary(this.getView());
        Object costCompany = this.getModel().getValue("costcompany");
        if (costCompany != null) {
            Long costCompanyId = ErCommonUtils.getPk(costCompany);
            boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled(costCompanyId);
            if (invoiceIsEnabled) {
                this.updateAutomapinvoiceEnable();
                boolean autoInvoice = false;
                // automapinvoice is read only when the entity has that property; bills without it
                // fall back to false and so show the manual mapping buttons.
                if (this.getModel().getProperty("automapinvoice") != null){
                    autoInvoice = (Boolean) this.getModel().getValue("automapinvoice");
                }
                this.toggleAutoMapInvoice(autoInvoice);
            }
        }
    }

    /**
     * deleteattach is shown only when the cost company has a primary key and invoice cloud is
     * enabled for it; a null key hides the button without querying the config.
     */
    @Override
    protected void setDeleteAttachButtonVisible() {
        Long costCompanyId = ErCommonUtils.getPk(this.getCostCompanyDO());
        boolean invoiceIsEnabled = costCompanyId == null ? false:KingdeeInvoiceCloudConfig.isEnabled(costCompanyId);
        getView().setVisible(invoiceIsEnabled, new String[]{"deleteattach"});
    }

    @Override
    @SdkDeprecated
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, getCloseCallBackKey())) {

        }
    }

    /**
     * Dispatches toolbar clicks; the two import or edit chains are exclusive, while the
     * bar_syncattachment check below runs separately unless a branch returned first.
     */
    @Override
    @SdkDeprecated
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // In dev mode with the PC simulator flag off, the import click skips the select page and
        // feeds the action's parsed JSON straight into executeProcess.
        if (ErStdConfig.isDev() && !ErStdConfig.getShowImportInvoiceDataSimulatorPC() && itemKey.equals(getCloseCallBackKey())) {
            QueryBySerialNoAction action = new QueryBySerialNoAction("test");
            String apiReturnJson = action.execute();
            // Any parse or import error is logged and shown as an error notification; the early
            // return then skips the sync-attachment check.
            try {
                List<InvoiceVO> invoiceVOs = InvoiceJsonParseUtils.parseInvoiceVO(apiReturnJson);
                this.executeProcess(invoiceVOs);
            } catch (Exception e) {
                log.error(e);
                getView().showErrorNotification(e.getMessage());
            }
            return;
        } else if (StringUtils.equalsIgnoreCase(itemKey, "selectinvoice")) {
            this.setClickKey(itemKey);
            ShowInvoiceCloudPageUtil.showSelectInvoicePage(this);
        } else if (StringUtils.equals(itemKey, EDIT_INVOICE)) {
            // In dev mode a fixed sample invoice is applied through editInvoice with its own
            // serial number as the old one, so only a row already holding that serial is patched.
            if (ErStdConfig.isDev()) {
                String invoiceJson = "{\"salerName\": \"new示例销售方有限公司\",\"invoiceMoney\": \"64773.62\",\"proxyMark\": \"\",\"downloadUrl\": \"https://files.example/kdrive/user/file/public?client_idu003dCLIENT_IDu0026file_idu003d67155291u0026scodeu003dSCODEu0026signu003dSIGNATURE\",\"remark\": \"示例大厦1楼A区\",\"authenticateFlag\": 1,\"payee\": \"\",\"checkStatus\": \"1\",\"salerTaxNo\": \"91000000000000000A\",\"invoiceType\": \"4\",\"invoiceNo\": \"new21433383\",\"buyerAddressPhone\": \"示例市示例区示例路1号示例大厦2楼00000000\",\"salerAccount\": \"示例银行示例支行0000000000000000001\",\"originalGraphUrl\": \"http://files.example/kdrive/user/file/thumbnail?client_idu003dCLIENT_IDu0026file_idu003d73257252u0026qualityu003d100u0026scodeu003dSCODEu0026signu003dSIGNATUREu0026widthu003d800\",\"amount\": \"64773.62\",\"buyerTaxNo\": \"91000000000000000B\",\"validateMessage\": \"发票抬头与企业名称不一致,发票抬头与企业税号不一致\",\"drawer\": \"\",\"reviewer\": \"\",\"invoiceDate\": \"2019-10-01\",\"buyerName\": \"new示例购买方有限公司\",\"invoiceCode\": \"new4403181130\",\"serialNo\": \"e901bafdc2dc4a838f82e5f638f7992c0\",\"checkCode\": \"\",\"checkFlag\": 1,\"totalAmount\": \"68512.97\",\"salerAddressPhone\": \"示例市示例区示例大厦3楼 000-00000000\",\"checkTime\": \"\",\"buyerAccount\": \"示例银行示例支行0000000000000000002\",\"authenticateTime\": \"\",\"rotationAngle\": \"0\",\"snapshotUrl\": \"https://files.example/kdrive/user/file/snapshot?client_idu003dCLIENT_IDu0026file_idu003d67155291u0026qualityu003d100u0026scodeu003dSCODEu0026signu003dSIGNATUREu0026widthu003d800\",\"taxAmount\": \"3739.35\",\"totalAmountCn\": \"\",\"invoiceStatus\": \"0\",\"items\": [{\"unitPrice\": \"41996.2857142857\",\"taxRate\": \"0.050000\",\"unit\": \" \",\"num\": \"1.0000000000\",\"detailAmount\": \"41996.29\",\"specModel\": \" \",\"goodsCode\": \"3040502000000000000\",\"taxAmount\": \"2099.81\",\"goodsName\": \"*经营租赁*2019年1月房屋租金\"},{\"unitPrice\": \"16356.8207547170\",\"taxRate\": \"0.060000\",\"unit\": \" \",\"num\": \"1.0000000000\",\"detailAmount\": \"16356.82\",\"specModel\": \" \",\"goodsCode\": \"3040801000000000000\",\"taxAmount\": \"981.41\",\"goodsName\": \"*企业管理服务*2019年1月管理费\"},{\"unitPrice\": \"3644.0094339623\",\"taxRate\": \"0.060000\",\"unit\": \" \",\"num\": \"1.0000000000\",\"detailAmount\": \"364.40\",\"specModel\": \" \",\"goodsCode\": \"3040000000000000000\",\"taxAmount\": \"21.864\",\"goodsName\": \"*现代服务*2019年1月空调服务费\"},{\"unitPrice\": \"1.0000000000\",\"taxRate\": \"0.160000\",\"unit\": \" \",\"num\": \"2740.0000000000\",\"detailAmount\": \"8990.00\",\"specModel\": \" \",\"goodsCode\": \"1100101020000000000\",\"taxAmount\": \"1438.40\",\"goodsName\": \"*供电*2018年12月电费\"},{\"unitPrice\": \"3.2524271845\",\"taxRate\": \"0.030000\",\"unit\": \" \",\"num\": \"11.2200000000\",\"detailAmount\": \"36.50\",\"specModel\": \" \",\"goodsCode\": \"1100300000000000000\",\"taxAmount\": \"1.09\",\"goodsName\": \"*水冰雪*2018年12月水费\"}],\"expenseStatus\": \"1\"}";
                InvoiceVO invoiceVO = JSON.parseObject(invoiceJson, InvoiceVO.class);
                editInvoice(invoiceVO.getSerialNo(), invoiceVO);
                return;
            }
            // The current row index is negative when no invoice row is selected, which triggers
            // the tip instead of opening the edit page.
            int invoiceEntryRowIndex = this.getModel().getEntryCurrentRowIndex("invoiceentry");
            if (invoiceEntryRowIndex < 0) {
                getView().showTipNotification(ResManager.loadKDString("请先选中一行发票，再进行编辑。", "AbstractImportInvoiceForReimPCPlugin_0", "fi-er-formplugin",
                        new Object[0]));
            } else {
                String serialno = (String) this.getModel().getValue("serialno", invoiceEntryRowIndex);
                // Rows without a serial number did not come from invoice cloud and cannot be
                // edited through the cloud page.
                if (StringUtils.isBlank(serialno)) {
                    getView().showTipNotification(ResManager.loadKDString("所选发票不是来自发票云，无法修改。", "AbstractImportInvoiceForReimPCPlugin_1", "fi-er-formplugin",
                            new Object[0]));
                } else {
                    // The multi-reimbursement check applies only when the entity defines
                    // ismutilreimburse; a flagged row is refused before the edit page opens.
                    IDataEntityProperty property = this.getModel().getProperty("ismutilreimburse");
                    if (property != null){
                        Boolean ismutilreimburse = (Boolean) this.getModel().getValue("ismutilreimburse", invoiceEntryRowIndex);
                        if (ismutilreimburse){

                            getView().showTipNotification(ResManager.loadKDString("所选发票已进行多次报销，无法修改。", "EM-D-378063", "fi-er-formplugin",
                                    new Object[0]));
                            return;
                        }
                    }
                    showEditInvoicePage(serialno);
                }
            }
        }
        // Syncs invoice attachments for the sync button; this check runs after the chain above
        // rather than as part of it.
        if (StringUtils.equals("bar_syncattachment", itemKey)) {
            InvoicePluginUtils.getInvoiceAttachments(this);
        }
    }

    /**
     * 是否单行商旅发票开关
     * @param inoviceSwitch 是否开启
     */
    protected void showSingleLineImportInvoice(Boolean inoviceSwitch){
        // For daily reimbursement bills, specialbill "B" swaps selectinvoice for
        // selectinvoicenomerge1, and both stay hidden when the switch is off; other bills only
        // toggle selectinvoice. expenseimportinvoice follows the switch for every bill type.
        String entryName = getView().getEntityId();
        IFormView view = getView();
        //日常报销单按特殊单据类型切换导入发票按钮
        if (ErEntityTypeUtils.isDailyReimburseBill(entryName)) {
            boolean isShow = StringUtils.equals("B", (String) view.getModel().getValue("specialbill"));
            view.setVisible(!isShow && inoviceSwitch, new String[]{"selectinvoice"});
            view.setVisible(isShow && inoviceSwitch, new String[]{"selectinvoicenomerge1"});
        } else {
            view.setVisible(inoviceSwitch, new String[]{"selectinvoice"});
        }
        getView().setVisible(inoviceSwitch, new String[]{"expenseimportinvoice"});
    }

    /**
     * Left empty, so enabling invoice cloud triggers no extra PC-side processing from this class.
     */
    @Override
    protected void processWhenInvoiceIsEnable() {
    }

    /**
     * Left empty for the same reason when invoice cloud is disabled.
     */
    @Override
    protected void processWhenInvoiceIsDisable() {
    }

    /**
     * Removes blank serial numbers from the caller's list in place, then opens the PC invoice list
     * for the cost company.
     */
    @Override
    public void showInvoiceList(List<String> serialNos) {
        serialNos.removeIf(serialNo -> {
            return StringUtils.isBlank(serialNo);
        });
        String taxRegNum = getTaxRegNum();
        // A blank tax registration number is treated as invoice cloud not being enabled for the
        // cost company, so only a tip is shown.
        if (StringUtils.isBlank(taxRegNum)) {
            getView().showTipNotification(ResManager.loadKDString("当前费用承担公司未启用发票云，请先启用。",
                    "AbstractImportInvoiceForReimPCPlugin_2", "fi-er-formplugin", new Object[0]));
        } else {
            ShowInvoiceCloudPageUtil.viewInvoiceLst_pc(this, getModel(), serialNos, ErCommonUtils.getPk(getCostCompanyDO()));
        }
    }

    /**
     * Opens the edit page with EDIT_INVOICE as the callback key so the edited result returns to
     * this plugin.
     */
    protected void showEditInvoicePage(String serialNo) {
        ShowInvoiceCloudPageUtil.showEditInvoicePC(this, getModel(), serialNo, (new CloseCallBack(this, EDIT_INVOICE)));
    }

    /**
     * Applies an edited invoice to every head row whose serialno equals oldSerialNo. A blank new
     * serial number is rejected before any model change.
     */
    @Override
    public void editInvoice(String oldSerialNo, InvoiceVO invoiceVO) {
        if (StringUtils.isEmpty(invoiceVO.getSerialNo())) {
            getView().showTipNotification(ResManager.loadKDString("发票序列号为空，请检查数据。", "AbstractImportInvoiceForReimPCPlugin_25", "fi-er-formplugin", new Object[0]));
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection invoiceHeadDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection invoiceItemDOs = dataEntity.getDynamicObjectCollection("invoiceitementry");
        // The context carries one VO; the pre-handle service must run before the copy service,
        // which turns that VO into the entry BO and item BOs read below.
        InvoiceContext invoiceContext = new InvoiceContext();
        buildInvoiceConfig(invoiceContext);
        invoiceContext.setView(getView());
        invoiceContext.setExtView(getExtView());
        invoiceContext.getInvoiceVOs().add(invoiceVO);
        IInvoiceService preHandleInvoiceServiceImpl = getPreHandleInvoiceServiceImpl(invoiceContext);
        IInvoiceService copyInvoiceVOToInvoiceEntryBOServiceImpl = getCopyInvoiceVoToBoServiceImpl(invoiceContext);
        try {
            preHandleInvoiceServiceImpl.process();
            copyInvoiceVOToInvoiceEntryBOServiceImpl.process();
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
            log.error(e);
            return;
        }

        // Only one VO was added to the context, so the first entry BO is the edited invoice.
        InvoiceEntryBO invoiceEntryBO = invoiceContext.getInvoiceEntryBOs().get(0);
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();

        for (int i = 0; i < invoiceHeadDOs.size(); i++) {
            DynamicObject invoiceHeadDO = invoiceHeadDOs.get(i);
            String serialNo = invoiceHeadDO.getString("serialno");
            if (StringUtils.equals(serialNo, oldSerialNo)) {

                //发票类型不同,进行删除和后添加
                String invoiceType = invoiceHeadDO.getString("invoicetype");
                // A changed invoice type cannot be patched in place, so the row is deleted and
                // re-imported and the method returns at once.
                if (!StringUtils.equals(invoiceType, invoiceEntryBO.getInvoiceType())) {
                    log.info("发票类型不一致: old>>>" + invoiceType + "; new>>>" + invoiceEntryBO.getInvoiceType());
                    editInvoiceByRemoveAndAdd(i, invoiceVO);
                    return;
                }

                //分录头ID
                Long invoiceHeadEntryId = (Long) invoiceHeadDO.getPkValue();
                //根据分录头ID过滤出发票明细
                List<DynamicObject> oldInvoiceItemEntryDOs = invoiceItemDOs.stream()
                        .filter(invoiceItem -> Objects.equals(invoiceItem.getLong("invoiceheadentryid"), invoiceHeadEntryId))
                        .collect(Collectors.toList());
                //对旧的明细按序号进行排序
                oldInvoiceItemEntryDOs.sort((d1, d2) -> Integer.compare(d1.getInt("seq"), d2.getInt("seq")));
                //明细数量不一致时进行删除和重新添加
                if (oldInvoiceItemEntryDOs.size() != invoiceItemEntryBOs.size()) {
                    log.info("编辑前后的发票明细数量不一样多: oldSize>>>" + oldInvoiceItemEntryDOs.size() + ";newSize>>>" + invoiceItemEntryBOs.size());
                    editInvoiceByRemoveAndAdd(i, invoiceVO);
                    return;
                }
                for (int j = 0; j < oldInvoiceItemEntryDOs.size(); j++) {
                    DynamicObject oldInvoiceItem = oldInvoiceItemEntryDOs.get(j);
                    InvoiceItemEntryBO newInvoiceItem = invoiceItemEntryBOs.get(j);
                    BigDecimal oldTaxRate = oldInvoiceItem.getBigDecimal("invoiceitemtaxrate");
                    BigDecimal newTaxRate = newInvoiceItem.getInvoiceItemTaxRate();
                    // Any item whose goods code differs, or whose tax rate differs by more than
                    // 0.001, forces a re-import. For example, 0.06 against 0.0605 differs by
                    // 0.0005 and is patched, while 0.06 against 0.05 differs by 0.01 and is
                    // re-imported.
                    if (!StringUtils.equals(oldInvoiceItem.getString("goodscode"), newInvoiceItem.getGoodsCode()) ||
                            Math.abs(oldTaxRate.subtract(newTaxRate).doubleValue()) > 0.001) {
                        //两者编码不一致或者税率差大于0.001
                        log.info("编辑前后发票明细的税率或税收分类编码不一致: oldGoodCode>>> {},new>>> {}, oldTaxRate>>> {}, new>>> {}",
                                oldInvoiceItem.getString("goodscode"), newInvoiceItem.getGoodsCode(),
                                oldTaxRate, newTaxRate);
                        editInvoiceByRemoveAndAdd(i, invoiceVO);
                        return;
                    }
                }
                //机建费
                BigDecimal oldAirportConstrFeeAmount = invoiceHeadDO.getBigDecimal("invoiceairportconstfee");
                editInvoiceHeadEntry(model, invoiceEntryBO, i, invoiceHeadDO);
                editExptenseItemEntryAndInvoiceItemEntry(invoiceItemDOs, invoiceItemEntryBOs, invoiceHeadDO, oldAirportConstrFeeAmount);
            }
        }
    }

    /**
     * Walks invoiceitementry in collection order and pairs each item of this head with the next
     * item BO through a running counter. The count check in editInvoice keeps the counter within
     * the BO list.
     */
    private void editExptenseItemEntryAndInvoiceItemEntry(DynamicObjectCollection invoiceItemDOs,
                                                          List<InvoiceItemEntryBO> invoiceItemEntryBOs,
                                                          DynamicObject invoiceHeadDO,
                                                          BigDecimal oldAirportConstrFeeAmount) {
        int invoiceItemBOIndex = 0;
        Long invoiceHeadEntryId = (Long) invoiceHeadDO.getPkValue();
        for (int i = 0; i < invoiceItemDOs.size(); i++) {
            DynamicObject oldInvoiceItemDO = invoiceItemDOs.get(i);
            if (Objects.equals(oldInvoiceItemDO.getLong("invoiceheadentryid"), invoiceHeadEntryId)) {
                InvoiceItemEntryBO invoiceItemBO = invoiceItemEntryBOs.get(invoiceItemBOIndex);
                long expenseItemEntryId = oldInvoiceItemDO.getLong("itementryid");

                //明细关联了费用或行程分录时，同步按差量修改
                if (expenseItemEntryId != 0L) {
                    InvoiceEditItemBean invoiceEditItemBean = new InvoiceEditItemBean();
                    // Deltas are new minus old. For example, tax 120 against 100 gives +20, and an
                    // exclude-tax amount of 1000 against 1050 gives -50, so the total delta is
                    // -30. The airport fee delta is kept separately.
                    invoiceEditItemBean.setDeltaTaxAmount(invoiceItemBO.getInvoiceItemTaxAmout().subtract(oldInvoiceItemDO.getBigDecimal("invoiceitemtaxamout")));
                    invoiceEditItemBean.setDeltaExcludeTaxAmount(invoiceItemBO.getExcludeAmount().subtract(oldInvoiceItemDO.getBigDecimal("excludeamount")));
                    invoiceEditItemBean.setDeltaAirportConstructionFee(invoiceItemBO.getInvoiceEntryBO().getAirportConstructionFee().subtract(oldAirportConstrFeeAmount));
                    invoiceEditItemBean.setDeltaTotalAmount(invoiceEditItemBean.deltaTaxAmount.add(invoiceEditItemBean.deltaExcludeTaxAmount));

                    // All heads linked to the same expense row are collected so their numbers and
                    // codes can be comma-joined, for example "001,002".
                    List<DynamicObject> invoiceHeadDOs = getInvoiceHeadDOsByItemEntryId(expenseItemEntryId);
                    String joinInvoiceNo = invoiceHeadDOs.stream().map(head -> head.getString("invoiceno")).collect(Collectors.joining(","));
                    String joinInvoiceCode = invoiceHeadDOs.stream().map(head -> head.getString("invoicecode")).collect(Collectors.joining(","));

                    invoiceEditItemBean.setInvoiceNo(joinInvoiceNo);
                    invoiceEditItemBean.setInvoiceCode(joinInvoiceCode);
                    //编辑费用或行程分录
                    editExpenseOrTripItemEntry(expenseItemEntryId, invoiceEditItemBean);
                }
                // Writes the new item values at the same row index i of invoiceitementry that the
                // old item was read from.
                this.getModel().setValue("unitprice", invoiceItemBO.getUnitPrice(), i);
                this.getModel().setValue("unit", invoiceItemBO.getUnit(), i);
                this.getModel().setValue("excludeamount", invoiceItemBO.getExcludeAmount(), i);
                this.getModel().setValue("specmodel", invoiceItemBO.getSpecModel(), i);

                this.getModel().setValue("invoiceitemtaxamout", invoiceItemBO.getInvoiceItemTaxAmout(), i);
                this.getModel().setValue("num", invoiceItemBO.getNum(), i);
                this.getModel().setValue("goodsname", invoiceItemBO.getGoodsName(), i);

                invoiceItemBOIndex++;
            }
        }
    }

    /**
     * Hook left empty here; subclasses apply the deltas and joined invoice numbers to their linked
     * expense or trip row.
     */
    protected void editExpenseOrTripItemEntry(long expenseItemEntryId,
                                              InvoiceEditItemBean invoiceEditItemBean) {
    }


    //用编辑后的发票数据更新发票分录行
    private void editInvoiceHeadEntry(IDataModel model, InvoiceEntryBO invoiceEntryBO, int i, DynamicObject invoiceHeadDO) {
        // offsetamount is replaced with the new tax amount only when the old offset exceeds 1E-6;
        // rows with no offset keep their zero offset.
        boolean offsetAmountIsGTZero = invoiceHeadDO.getBigDecimal("offsetamount").compareTo(BigDecimal.valueOf(1E-6D)) > 0;
        model.setValue("invoicecode", invoiceEntryBO.getInvoiceCode(), i);
        model.setValue("invoiceno", invoiceEntryBO.getInvoiceNo(), i);
        model.setValue("invoicedate", invoiceEntryBO.getInvoiceDate(), i);
        model.setValue("totalamount", invoiceEntryBO.getTotalAmount(), i);
        model.setValue("alltaxrate", invoiceEntryBO.getAllTaxRate(), i);
        model.setValue("taxrate_invoice", invoiceEntryBO.getTaxRate(), i);
        model.setValue("taxamount_invoice", invoiceEntryBO.getTaxAmount(), i);


        model.setValue("passengername", invoiceEntryBO.getPassengerName(), i);
        if (offsetAmountIsGTZero) {
            model.setValue("offsetamount", invoiceEntryBO.getTaxAmount(), i);
        }

        model.setValue("validatemessage", invoiceEntryBO.getValidateMessage(), i);

        // The remark is cut to at most 1024 characters, with an ellipsis when shortened, before it
        // is stored.
        String remarkInvoice = StringUtils.abbreviate(invoiceEntryBO.getRemark_Invoice(), 1024);
        model.setValue("remark_invoice", remarkInvoice, i);
        model.setValue("buyerorgname", invoiceEntryBO.getBuyerOrgName(), i);
        model.setValue("makeoutcompname", invoiceEntryBO.getMakeOutCompanyName(), i);
        model.setValue("serialno", invoiceEntryBO.getSerialNo(), i);
        model.setValue("invoiceairportconstfee",invoiceEntryBO.getAirportConstructionFee(),i);
    }

    /**
     * Deletes the head row at the given index and then runs the normal import on the single VO, so
     * the edited invoice is added again as a new row.
     */
    private void editInvoiceByRemoveAndAdd(int invoiceEntryIndex, InvoiceVO invoiceVO) {
        log.info("通过先删除后导入的形式修改发票,删除分录行 invoiceEntryIndex：" + invoiceEntryIndex);
        this.getModel().deleteEntryRow("invoiceentry", invoiceEntryIndex);
        this.executeProcess(Lists.newArrayList(invoiceVO));
    }

    /**
     * Holds the amount deltas (new minus old) and the comma-joined invoice numbers and codes
     * passed to editExpenseOrTripItemEntry for one linked expense or trip row.
     */
    static class InvoiceEditItemBean {
        //发票本身总金额的差量
        private BigDecimal deltaTotalAmount;
        //机建费的差量
        private BigDecimal deltaAirportConstructionFee;
        //发票本身税额的差量
        private BigDecimal deltaTaxAmount;
        //发票不含税金额的差量
        private BigDecimal deltaExcludeTaxAmount;

        /**
         * The comma-joined codes and numbers of every head linked to the same expense row, not
         * just the edited one.
         */
        private String invoiceCode;
        private String invoiceNo;


        public BigDecimal getDeltaTotalAmount() {
            return deltaTotalAmount;
        }

        public void setDeltaTotalAmount(BigDecimal deltaTotalAmount) {
            this.deltaTotalAmount = deltaTotalAmount;
        }

        public BigDecimal getDeltaAirportConstructionFee() {
            return deltaAirportConstructionFee;
        }

        public void setDeltaAirportConstructionFee(BigDecimal deltaAirportConstructionFee) {
            this.deltaAirportConstructionFee = deltaAirportConstructionFee;
        }

        public BigDecimal getDeltaTaxAmount() {
            return deltaTaxAmount;
        }

        public void setDeltaTaxAmount(BigDecimal deltaTaxAmount) {
            this.deltaTaxAmount = deltaTaxAmount;
        }

        public BigDecimal getDeltaExcludeTaxAmount() {
            return deltaExcludeTaxAmount;
        }

        public void setDeltaExcludeTaxAmount(BigDecimal deltaExcludeTaxAmount) {
            this.deltaExcludeTaxAmount = deltaExcludeTaxAmount;
        }

        public String getInvoiceCode() {
            return invoiceCode;
        }

        public void setInvoiceCode(String invoiceCode) {
            this.invoiceCode = invoiceCode;
        }

        public String getInvoiceNo() {
            return invoiceNo;
        }

        public void setInvoiceNo(String invoiceNo) {
            this.invoiceNo = invoiceNo;
        }
    }

    /**
     * Operation key that afterDoOperation treats as the request to show the invoice list;
     * subclasses may override it.
     */
    protected String getShowInvoiceListOpKey() {
        return "showinvoicelist";
    }

    /**
     * Routes finished operations: the list key is compared ignoring case, and the two validation
     * keys are compared exactly.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equalsIgnoreCase(operateKey, getShowInvoiceListOpKey())) {
            //查看发票列表
            List<String> serialNos = getAllSerialNos();
            showInvoiceList(serialNos);

        } else if (operateKey.equals("validateallinvoice")) {
            //查验所有发票
            valiateAllInvoice();
        } else if (operateKey.equals("validateselectedinvoice")) {
            //查验选中的发票
            valiateSelectedInvocie();
        }

    }

    /**
     * Validates every invoice row that is not yet OK, after checking that invoice cloud is enabled
     * for the cost company.
     */
    public void valiateAllInvoice() {
        boolean invoiceCloudEnable = KingdeeInvoiceCloudConfig.isEnabled((Long) this.getCostCompanyDO().getPkValue());
        if (!invoiceCloudEnable) {
            getView().showTipNotification(ResManager.loadKDString(
                    "当前费用承担公司未启用发票云，请先启用。",
                    "AbstractImportInvoiceForReimPCPlugin_15", "fi-er-formplugin", new Object[0]));
            return;
        }
        int invoiceHeadCount = this.getModel().getDataEntity(true).getDynamicObjectCollection("invoiceentry").size();
        // Builds the indexes 0 to n-1. For example, 3 rows with statuses OK, NOT_OK and UNCHECK
        // yield [1, 2] after filtering.
        int[] invoiceRowIndexs = IntStream.range(0, invoiceHeadCount).toArray();
        if (invoiceHeadCount <= 0) {
            getView().showTipNotification(ResManager.loadKDString(
                    "当前单据无任何发票，无需查验。",
                    "AbstractImportInvoiceForReimPCPlugin_16", "fi-er-formplugin", new Object[0]));
            return;
        }

        int[] notOkInvoiceHeadRowIndexs = getNotOkInvoiceHeadRowIndexIn(invoiceRowIndexs);
        if (notOkInvoiceHeadRowIndexs == null || notOkInvoiceHeadRowIndexs.length == 0) {
            getView().showTipNotification(ResManager.loadKDString(
                    "当前单据所有发票无需再查验。",
                    "AbstractImportInvoiceForReimPCPlugin_6", "fi-er-formplugin", new Object[0]));
            return;
        }
        validateInvoice(notOkInvoiceHeadRowIndexs);
    }

    /**
     * Same flow as valiateAllInvoice, but limited to the rows selected in the invoiceentry grid.
     */
    public void valiateSelectedInvocie() {
        boolean invoiceCloudEnable = KingdeeInvoiceCloudConfig.isEnabled((Long) this.getCostCompanyDO().getPkValue());
        if (!invoiceCloudEnable) {
            getView().showTipNotification(ResManager.loadKDString(
                    "当前费用承担公司未启用发票云，请先启用。",
                    "AbstractImportInvoiceForReimPCPlugin_15", "fi-er-formplugin", new Object[0]));
            return;
        }
        EntryGrid invoiceHeadEntryGrid = (EntryGrid) this.getControl("invoiceentry");
        int[] selectRows = invoiceHeadEntryGrid.getSelectRows();
        // Without a selection only a tip is shown and no validation runs.
        if (selectRows != null && selectRows.length != 0) {

            int[] notOkInvoiceHeadRowIndexs = getNotOkInvoiceHeadRowIndexIn(selectRows);
            if (notOkInvoiceHeadRowIndexs == null || notOkInvoiceHeadRowIndexs.length == 0) {
                getView().showTipNotification(ResManager.loadKDString(
                        "所选发票无需再查验。",
                        "AbstractImportInvoiceForReimPCPlugin_18", "fi-er-formplugin", new Object[0]));
                return;
            }
            validateInvoice(notOkInvoiceHeadRowIndexs);
        } else {
            getView().showTipNotification(ResManager.loadKDString(
                    "请先选中查验未通过的发票。",
                    "AbstractImportInvoiceForReimPCPlugin_17", "fi-er-formplugin", new Object[0]));
        }
    }

    /**
     * Sends one validation request per row, reusing the request object and changing only the
     * serial number. The first API exception stops the loop with a notification, so rows already
     * passed keep their changes, but the summary is not refreshed and the bill is not saved.
     */
    private void validateInvoice(int[] notOkInvoiceHeadIndexs) {
        log.info("发票查验不通过的row Index:" + Arrays.toString(notOkInvoiceHeadIndexs));

        if (notOkInvoiceHeadIndexs == null || notOkInvoiceHeadIndexs.length == 0) {
            getView().showTipNotification(ResManager.loadKDString(
                    "选中的发票已全部查验通过, 无需再次查验。",
                    "AbstractImportInvoiceForReimPCPlugin_9", "fi-er-formplugin", new Object[0]));
            return;
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        DynamicObjectCollection invoiceHeadDOs = dataEntity.getDynamicObjectCollection("invoiceentry");

        // The tax number, cost company, bill identifiers and entity name are the same for every
        // row, so they are set once before the loop.
        ValidateInvocieReqParam validateInvoiceReqParam = new ValidateInvocieReqParam();
        String taxRegNum = this.getTaxRegNum();
        validateInvoiceReqParam.setTaxRegNum(taxRegNum);
        validateInvoiceReqParam.setInvoiceCompanyId((Long)this.getCostCompanyDO().getPkValue());
        validateInvoiceReqParam.setBillId(APIHelper.getBillNoCachedInCloud(dataEntity));
        validateInvoiceReqParam.setEntityName(dataEntity.getDataEntityType().getName());
        validateInvoiceReqParam.setRealBillId(dataEntity.getLong("id"));

        List<Integer> notOkAfterValidateIndexs = Lists.newArrayList();
        for (int rowIndex : notOkInvoiceHeadIndexs) {
            DynamicObject needValidateInvoiceDO = invoiceHeadDOs.get(rowIndex);
            validateInvoiceReqParam.setSerialNo(needValidateInvoiceDO.getString("serialno"));
            ValidateInvocieRespParam validateResult;
            try {
                validateResult = APIHelper.validateInvoice(validateInvoiceReqParam);
            } catch (Exception e) {
                log.error(e);
                getView().showErrorNotification(String.format(ResManager.loadKDString(
                        "发票云查验服务异常，异常原因：%1$s。",
                        "AbstractImportInvoiceForReimPCPlugin_22", "fi-er-formplugin", new Object[0]), e.getMessage()));
                return;
            }
            // A failed row is remembered by index so its invoice number can be listed in the final
            // tip.
            if (!validateResult.isPass()) {
                notOkAfterValidateIndexs.add(rowIndex);
            } else {
                // A passed result without a serial number is reported but changes nothing, and it
                // is not counted as failed either.
                if (StringUtils.isEmpty(validateResult.getInvoiceVO().getSerialNo())){
                    getView().showTipNotification(ResManager.loadKDString("发票序列号为空，请检查数据。", "AbstractImportInvoiceForReimPCPlugin_25", "fi-er-formplugin", new Object[0]));
                }else {
                    // A passed row gets the OK status and the serial number returned by the
                    // service.
                    this.getModel().setValue("ie_validatest", CheckStatus.OK.getValue(), rowIndex);
                    this.getModel().setValue("serialno", validateResult.getInvoiceVO().getSerialNo(), rowIndex);
                    // The new serial number is copied to the item rows and invoice-expense rows
                    // linked to this head, but only when the entity defines those serial fields.
                    if (this.getModel().getProperty("invoiceitemserialno") != null){
                        DynamicObjectCollection invoiceItemDOs = dataEntity.getDynamicObjectCollection("invoiceitementry");
                        for (int i = 0; i < invoiceItemDOs.size(); i++) {
                            if (invoiceItemDOs.get(i).getLong("invoiceheadentryid") == (Long)needValidateInvoiceDO.getPkValue()){
                                invoiceItemDOs.get(i).set("invoiceitemserialno",validateResult.getInvoiceVO().getSerialNo());
                            }
                        }
                    }
                    if (this.getModel().getProperty("invoiceexpserialno") != null){
                        DynamicObjectCollection invoiceExpDOs = dataEntity.getDynamicObjectCollection("invoiceandexpense");
                        for (int i = 0; i < invoiceExpDOs.size(); i++) {
                            if (invoiceExpDOs.get(i).getLong("invoiceentryid") == (Long)needValidateInvoiceDO.getPkValue()){
                                invoiceExpDOs.get(i).set("invoiceexpserialno",validateResult.getInvoiceVO().getSerialNo());
                            }
                        }
                    }
                }
            }

        }
        // The summary is refreshed before the result message so the shown totals reflect the new
        // statuses.
        this.updateInvoiceValidateSummary(this.getView());
        if (notOkAfterValidateIndexs.isEmpty()) {
            getView().showSuccessNotification(ResManager.loadKDString(
                    "全部查验通过。",
                    "AbstractImportInvoiceForReimPCPlugin_19", "fi-er-formplugin", new Object[0]));
        } else {
            // Failed invoice numbers are joined with "、", for example "123、456".
            String notOkInvoiceNos = notOkAfterValidateIndexs.stream().map(index -> {
                DynamicObject invoiceHeadDO = invoiceHeadDOs.get(index);
                return invoiceHeadDO.getString("invoiceno");
            }).collect(Collectors.joining("、"));
            //发票“91929492949”查验未通过。
            getView().showTipNotification(String.format(ResManager.loadKDString("发票“%s”查验未通过。",
                    "AbstractImportInvoiceForReimPCPlugin_20", "fi-er-formplugin", new Object[0]), notOkInvoiceNos));
        }
        // Saves the bill so the updated statuses and serial numbers persist.
        this.getView().invokeOperation("save");

    }

    /**
     * Keeps only the given row indexes whose ie_validatest is NOT_OK or UNCHECK. It returns null
     * when the bill has no invoice rows, which callers treat like an empty result.
     */
    public int[] getNotOkInvoiceHeadRowIndexIn(int[] invoiceHeadRowIndexs) {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        DynamicObjectCollection invoiceHeadDOs = dataEntity.getDynamicObjectCollection("invoiceentry");

        int[] notOkInvoiceHeadIndexs = null;
        if (invoiceHeadDOs != null && !invoiceHeadDOs.isEmpty())
            notOkInvoiceHeadIndexs = Arrays.stream(invoiceHeadRowIndexs).filter((i) -> {
                return (StringUtils.equals(invoiceHeadDOs.get(i).getString("ie_validatest"),
                        CheckStatus.NOT_OK.getValue()) || StringUtils.equals(invoiceHeadDOs.get(i)
                        .getString("ie_validatest"),
                        CheckStatus.UNCHECK.getValue()));
            }).toArray();
        return notOkInvoiceHeadIndexs;
    }

    /**
     * A currency change refreshes the invoice validation summary.
     */
    @Override
    @SdkDeprecated
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("currency".equals(propertyName))
            this.updateInvoiceValidateSummary(this.getView());
    }

    /**
     * 根据是否自动抓取发票，来设置界面上按钮的显示
     *
     * @param isAutoMapInvoice 是否自动抓取发票
     */
    private void toggleAutoMapInvoice(boolean isAutoMapInvoice) {
        // Auto-mapping hides the manual mapping buttons in both places and shows merge; the same
        // flag then drives the import buttons through showSingleLineImportInvoice.
        this.getView().setVisible(!isAutoMapInvoice, new String[]{"mapinvoice", "importnotcreateitem", "mapinvoicebyinvoiceno"});
        this.getView().setVisible(!isAutoMapInvoice, new String[]{"mapinvoiceentry", "mapinvoicebyinvoicenoentr"});
        this.getView().setVisible(isAutoMapInvoice, new String[]{"merge"});
        //单行商旅发票按钮开关
        showSingleLineImportInvoice(isAutoMapInvoice);
    }


}
