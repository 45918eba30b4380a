/*
 * Edit-page plugin for trip request and trip reimbursement bills. It opens a modal trip-row editor
 * and keeps header fields in step with lifecycle events and field changes. The editor receives a
 * parameter map; subclasses choose the form through getTripEntryEditForm and add parameters
 * through preInitCustom. On load, copy and create it refreshes the multi-destination and
 * multi-traveler visibility, the base currency and the paying company. The change-applier dialog
 * callback rewrites the applier, department, company, currency and payable amounts, or hands a
 * UserCurrentDeptInfo back to the parent page and closes; beforeClosed then skips the unsaved-data
 * check.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.fi.er.business.bizinterface.common.account.IAccountInfoService;
import kd.fi.er.business.bizinterface.common.costorgusemode.ICostOrgService;
import kd.fi.er.business.bizinterface.common.reimburse.ITripReimburseBillService;
import kd.fi.er.business.bizinterface.dto.CheckResult;
import kd.fi.er.business.bizinterface.unique.tripreimbursebilln.INewTripReimburseBillService;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.CreditLevelServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripNotReimbursedOrderUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.BillRelateUtils;
import kd.fi.er.business.utils.CalculateTripSumUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.business.utils.TripReimOpenTypeUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.constant.ErTripReimburseBillConstant;
import kd.fi.er.common.model.UserCurrentDeptInfo;
import kd.fi.er.formplugin.daily.web.workflow.ErMobWorkFlowOtherViewEditUtils;
import kd.fi.er.model.FormModel;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.fi.er.extpoint.dailyreimbursebill.ISuperClosedCallBack;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 差旅基础单据编辑页面
 */
public class TripBaseBillEdit extends CoreBaseBillEdit implements RowClickEventListener, ICostOrgService, IAccountInfoService,
        ITripReimburseBillService, INewTripReimburseBillService {

    private final static Log log = LogFactory.getLog(TripBaseBillEdit.class);
    /**
     * Keys of the trip card entry's controls; each one is registered in registerListener and
     * handled in click.
     */
    public static final String UPDATE_TRIP_ENTRY = "updatetripentry";
    public static final String ADD_TRIP_LABEL1 = "addtriplabel1";
    public static final String ADD_TRIP_LABEL2 = "addtriplabel2";
    public static final String CARDENTRY_FLEXPANELAP3 = "cardentryflexpanelap3";
    public static final String BTN_RELATE = "bar_relate";
    /**
     * Order-viewing form opened modally by the view-order toolbar item. closedCallBack declares a
     * local variable with the same name that holds the bill's formid field instead.
     */
    private final static String formId = "er_travel_up_order";

    /**
     * Toolbar key that afterBindData hides when the trip service is not enabled and that itemClick
     * handles.
     */
    private static final String BAR_VIEWORDER  = "bar_vieworder";

    @Override
    @SdkDeprecated
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Each key here only has an effect if click also has a case for it. The update key edits
        // the current row. The three add keys open a new row. The twelve card-entry panel keys
        // open the current row read-only.
        this.addClickListeners(new String[]{UPDATE_TRIP_ENTRY, ADD_TRIP_LABEL1, ADD_TRIP_LABEL2, BTN_RELATE, CARDENTRY_FLEXPANELAP3,BAR_VIEWORDER, "cardentryflexpanelap",
                "cardentrymulwayto",
                "cardentryflexpanelap128",
                "cardentryflexpanelap121",
                "cardentryflexpanelap4",
                "cardentryflexpanelap19",
                "cardentryflexpanelap1",
                "cardentryflexpanelap41",
                "cardentryflexpanelap6",
                "cardentryflexpanelap12",
                "cardentryflexpanelap13",
                "cardentryflexpanelap14"
        });
        // A row click listener is attached only when tripentry is rendered as a CardEntry; other
        // layouts get none.
        Control tripEntry = this.getControl("tripentry");
        if (tripEntry instanceof CardEntry) {
            ((CardEntry) tripEntry).addRowClickListener(this);
        }
    }

    @Override
    @SdkDeprecated
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //设置多地同行可见性
        CommonServiceHelper.setMulWayToVisible(this.getModel(), this.getView());
        //设置多出行人可见性
        CommonServiceHelper.setIsMulTravelers(this.getModel(), this.getView());
        // Runs after the superclass has filled the new bill, so it uses whatever costcompany is
        // present now; with no cost company, paycompany stays as it is.
        setFundingOrg();
    }

    @Override
    @SdkDeprecated
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();

        //本位币
        Object currencyDO = model.getValue("currency");
        if (currencyDO == null) {
            // 本位币为空时，重新获取一次本位币
            Long companyId = ErCommonUtils.getPk(model.getValue("company"));
            Long costCompanyId = ErCommonUtils.getPk(model.getValue("costcompany"));
            // The base currency is derived from both the company and the cost company, and the ids
            // used are logged.
            Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, costCompanyId);
            log.info("再次获取本位币，companyId={}, costCompanyId={}, currencyId={}", companyId, costCompanyId, currencyId);
            model.setValue("currency", currencyId);
        }

        IDataModel billModel = model;
        // Only bills created by a push get this repair, and only when paycompany is still empty,
        // so a paying company carried over from the source bill is kept.
        if (billModel.getDataEntity().getDataEntityState().isPushChanged()) {
            // 支付公司为空时，重新设置支付公司
            if (isNeedToSetFundingOrg() && billModel.getValue("paycompany") == null) {
                this.setFundingOrg();
            }
        }
        // 未启用服务时隐藏查看订单按钮
        Boolean haveEnbleServer = TripCommonUtil.getEnbleServer();
        if(!haveEnbleServer){
            this.getView().setVisible(false,  new String[]{BAR_VIEWORDER});
        }

        // When the parent page is the trip app home, the close callback is redirected to that home
        // page's plugin class. The show parameter is re-cached so the change outlives this
        // request.
        IFormView parentView = this.getView().getViewNoPlugin(this.getView().getFormShowParameter().getParentPageId());
        if(parentView != null) {
            if ("tra_apphome".equalsIgnoreCase(parentView.getEntityId())
                    && this.getView().getFormShowParameter() != null ) {
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                CloseCallBack closeCallBack = formShowParameter.getCloseCallBack();
                if(closeCallBack != null) {
                    closeCallBack.setClassName("kd.fi.er.formplugin.web.TripAppHomeMainPagePlugin");
                    this.getView().cacheFormShowParameter();
                }

            }
        }


    }

    /**
     * Sets paycompany from the funding org of the current cost company. It is called on new data,
     * on pushed bills with no paying company, and when costcompany changes. If the hook returns
     * false or costcompany is null, paycompany is left unchanged rather than cleared.
     */
    private void setFundingOrg() {
        IDataModel model = this.getModel();
        Object costCompany = model.getValue("costcompany");
        if (isNeedToSetFundingOrg() && costCompany != null) {
            log.info("开始设置支付公司");
           DynamicObject fundingOrg = CoreBaseBillServiceHelper.getFundingOrg((DynamicObject) costCompany);
           this.getModel().setValue("paycompany", fundingOrg);
        }
    }


    /**
     * Hook for subclasses; it returns true here, so every caller in this class proceeds whenever a
     * cost company exists.
     */
    protected boolean isNeedToSetFundingOrg() {
        return true;
    }
    /**
     * Returns null at this level; it is a protected hook for subclasses.
     */
    protected DynamicObject customerGetFundingOrg(){
        return null;
    }


    @Override
    @SdkDeprecated
    public void afterLoadData(EventObject e) {

        // For a loaded bill, this refreshes field visibility and fills the payer name for edit
        // status after the superclass has loaded the data.
        super.afterLoadData(e);

        IDataModel model = getModel();
        CommonServiceHelper.setMulWayToVisible(model, this.getView());

        CommonServiceHelper.setPayerNameInEditStatus(model);
        //设置多出行人可见性
        CommonServiceHelper.setIsMulTravelers(this.getModel(), this.getView());
    }

    @Override
    @SdkDeprecated
    public void afterCopyData(EventObject e) {
        // A copied bill keeps the source's multi-destination and multi-traveler flags, so
        // visibility is recomputed from them here.
        super.afterCopyData(e);

        CommonServiceHelper.setMulWayToVisible(this.getModel(), this.getView());
        //设置多出行人可见性
        CommonServiceHelper.setIsMulTravelers(this.getModel(), this.getView());
    }



    @Override
    @SdkDeprecated
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IFormView view = this.getView();
        String key = evt.getItemKey();
        // Only the pushdown item is checked; every other item passes through untouched.
        switch (key) {
            case "pushdown":
                IDataModel billModel = this.getModel();
                DynamicObject tripreqbillInfo = billModel.getDataEntity(true);
                // 参数：防止重复报销
                int reqbilltoreimbursecount = SystemParamterUtil.getloancheckparam(ErCommonUtils.getPk(tripreqbillInfo.getDynamicObject("company")),
                        "reqbilltoreimbursecount");
                // The duplicate-reimbursement parameter is read for the bill's own company.
                // Pushdown is cancelled only when the parameter is 0 and BillRelateUtils reports
                // an existing reimbursement; no tip is shown from this method.
                if (reqbilltoreimbursecount == 0 && BillRelateUtils.existReimburse(tripreqbillInfo, getView())) {
                    evt.setCancel(true);
                    return;
                }

                List<Object> reqBillList = new ArrayList<>(2);
                reqBillList.add(tripreqbillInfo);
                // The bill is wrapped in a one-element list for the order utility. Any non-blank
                // warning about unused orders cancels the pushdown and is shown as a tip.
                String warningStr = TripNotReimbursedOrderUtil.getNotUsedOrderWarningStrByReq(reqBillList);
                if (StringUtils.isNotBlank(warningStr)) {
                    evt.setCancel(true);
                    view.showTipNotification(warningStr);
                    return;
                }
                break;
            default:
                break;
        }

    }

    @Override
    @SdkDeprecated
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key){
            case TripBaseBillEdit.BAR_VIEWORDER:
                // The order page receives the set of request bill numbers from getReqbillnos and
                // opens in view mode.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(formId);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> customParam = showParameter.getCustomParams();
                customParam.put("billnos", getReqbillnos(this.getView().getEntityId()));
                customParam.put("opttype", "view");//查看
                this.getView().showForm(showParameter);

                break;
            default:break;

        }

    }

    @Override
    @SdkDeprecated
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String entityId = this.getView().getEntityId();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // The bill status is read once, before the switch, and only the card-panel cases use it.
        String billStatus = dataEntity.getString("billstatus");

        switch (key) {
            case UPDATE_TRIP_ENTRY:
                int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
                // The edit button opens the current trip row with editing enabled.
                openTripExpenseEntry(tripEntryIndex, true);
                break;
            case ADD_TRIP_LABEL1:
            case ADD_TRIP_LABEL2:
            case CARDENTRY_FLEXPANELAP3:
                // -1 is passed instead of an existing row index, so no current row is targeted.
                openTripExpenseEntry(-1, true);
                break;
            case "cardentryflexpanelap":
            case "cardentrymulwayto":
            case "cardentryflexpanelap128":
            case "cardentryflexpanelap121":
            case "cardentryflexpanelap4":
            case "cardentryflexpanelap19":
            case "cardentryflexpanelap1":
            case "cardentryflexpanelap41":
            case "cardentryflexpanelap6":
            case "cardentryflexpanelap12":
            case "cardentryflexpanelap13":
            case "cardentryflexpanelap14":
                // The shared-service request bill never opens the editor from a card panel. Other
                // bills open it read-only unless their status is "A" or "D".
                if (!"er_tripreqbill_ssc".equals(entityId)) {
                    // 暂存、废弃状态不打开行程编辑
                    if (!"A".equals(billStatus) && !"D".equals(billStatus)) {
                        int tripEntryIdx = model.getEntryCurrentRowIndex("tripentry");
                        openTripExpenseEntry(tripEntryIdx, false);
                    }
                }
                // 重新设置各币别金额合计
                if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
                    // For reimbursement bills, the per-currency sum label is rebuilt for the
                    // current row on every panel click, whether or not the editor opened.
                    CalculateTripSumUtil.setTripSumLabel(this.getView(), this.getView().getModel().getEntryCurrentRowIndex("tripentry"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the request bill numbers that concern this bill. For the reimbursement entity ids,
     * it collects each non-empty applybillno from the writeoffapply rows; the set collapses
     * duplicates, so rows "R1", "", "R1", "R2" give {R1, R2}. For request entity ids it returns
     * just this bill's own number. For any other id, or when billno is null, it returns an empty
     * set.
     */
    private Set<String> getReqbillnos(String entityId) {
        Set<String> billnos = new HashSet<>();
        String billno = this.getModel().getDataEntity(true).getString("billno");
        if (null == billno){
            return billnos;
        }
        if (ErEntityTypeUtils.isTripReimburseBill(entityId) || "er_tripreimbill_grid".equals(entityId)
                || "er_layout_tripreimburse".equals(entityId)) {

            DynamicObjectCollection writeOffApplyEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("writeoffapply");
            if (null == writeOffApplyEntry){
                return billnos;
            }
            for (DynamicObject dynamicObject : writeOffApplyEntry) {
                String applybillno = dynamicObject.getString("applybillno");
                if(null == applybillno || applybillno.isEmpty()){
                    continue;
                }
                billnos.add(applybillno);
            }

            return billnos;

        }
        if (ErEntityTypeUtils.isTripReqBill(entityId) || "er_layout_tripreqbill".equals(entityId) || "er_tripreqbill_ssc".equals(entityId)) {
            billnos.add(billno);
            return billnos;
        }

        return billnos;
    }

    /**
     * 编辑明细
     *
     * @param tripEntryRowIndex
     */
    public void openTripExpenseEntry(int tripEntryRowIndex, boolean isEnable) {
        IDataModel model = this.getModel();
        String formName = model.getDataEntityType().getName();
        Map<String, Object> customParam = new HashMap(16);
        customParam.put("tripEntryRowIndex", tripEntryRowIndex);
        // The workflow parameters are put after tripEntryRowIndex but before isEnable and formId,
        // so on a key clash the later puts win.
        ErMobWorkFlowOtherViewEditUtils.setWorkFlowParams(customParam, this.getView());
        customParam.put("isEnable", isEnable);
        customParam.put("formId", formName);
        // preInitCustom runs after the base keys, so subclasses can overwrite them. The isSsc,
        // isquerybudget, istravelers and ismulwayto keys written afterwards overwrite any subclass
        // value for those keys.
        preInitCustom(customParam, tripEntryRowIndex);
        // The entity id is compared in lower case, so either shared-service entity id matches
        // regardless of case.
        if ("er_tripreqbill_ssc".equals(getView().getEntityId().toLowerCase())
                || "er_tripreimbursebill_ssc".equals(getView().getEntityId().toLowerCase())) {
            customParam.put("isSsc", true);
        }
        customParam.put("isquerybudget", (Boolean) model.getValue("isquerybudget"));
        customParam.put("istravelers", model.getValue("istravelers"));
        customParam.put("ismulwayto", model.getValue("ismulwayto"));

        // The editor form comes from getTripEntryEditForm, and its caption is a localized resource
        // string.
        FormModel formModel = new FormModel(getTripEntryEditForm(),
                ResManager.loadKDString("行程信息", "TripBaseBillEdit_0", "fi-er-formplugin", new Object[0]), "1", true, customParam);
        formModel.setShowType(ShowType.Modal);


        Object[] parma = new Object[]{this.getView(), this.getModel(),customParam};
        Boolean boo = Boolean.TRUE;
        // Extension plugins can veto opening the editor. A non-null first result decides, and a
        // missing result keeps the default of true; for example, a plugin returning false stops
        // showPage.
        List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_SUPERBEFORESHOWFORM,
                new Object[] { TripBaseBillEdit.class,formName, true, parma });
        if (!result.isEmpty() && result.get(0) != null) {
            boo = (Boolean) result.get(0);
        }
        if (boo){
            ShowPageUtils.showPage(formModel, this);
        }
    }

    /**
     * 子类各自的实现
     */
    protected String getTripEntryEditForm() {
        // Default trip-row editor form; subclasses override this to use their own layout.
        return "er_tripentryedit";
    }

    /**
     * 子类各自重写，添加定制参数
     *
     * @param customParam
     */
    @SdkDeprecated
    protected void preInitCustom(Map<String, Object> customParam, int tripEntryRowIndex) {

    }

    @Deprecated
    protected BigDecimal refreshExchangeRate(DynamicObject entryCurrency, String exchangeRateProp) {
        IDataModel model = this.getModel();
        BigDecimal exchangeRate = BigDecimal.ONE;
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        // With no entry currency, bill currency or company, the rate stays 1 and no lookup is
        // made; a null cost company is passed through to the lookup.
        if(entryCurrency == null || currency==null || company ==null) {
            return exchangeRate;
        }
        Long srcCurrencyId = (Long) entryCurrency.getPkValue();
        Long targetCurrencyId = (Long) currency.getPkValue();
        Map<String, Object> exchangeRateFromSysParams = CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId, model);
        // When the system-parameter map has no exchangeRate entry, the rate defaults to 1.
        exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeRateFromSysParams.get("exchangeRate"), BigDecimal.ONE);
        return exchangeRate;
    }

    /**
     * 刷新汇率表中的汇率
     * @param exchangeRateProp
     * @return
     */
    protected Map<String, Object>  refreshExchangeRate(String exchangeRateProp, DynamicObject entryCurrency) {
        // Returns the whole lookup map, not just the rate. It is an empty map when the entry
        // currency, bill currency or company is missing, so callers must cope with absent keys.
        IDataModel model = this.getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        if(entryCurrency == null || currency==null || company ==null) {
            return new HashMap<>();
        }
        Long srcCurrencyId = (Long) entryCurrency.getPkValue();
        Long targetCurrencyId = (Long) currency.getPkValue();
        return CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId, model);
    }

    /**
     * 刷新汇率表中的汇率
     * @param exchangeRateProp 汇率字段
     * @param entryCurrency 内币别
     * @param index
     * @return
     */
    protected Map<String, Object>  refreshExchangeRate(String exchangeRateProp, DynamicObject entryCurrency,  int index) {
        // exchangeRateProp must be non-null, because equals is called on it. Only two property
        // names are recognised; any other name yields an empty map.
        IDataModel model = this.getModel();
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
        if(entryCurrency == null || currency==null || company ==null) {
            return new HashMap<>();
        }
        Long srcCurrencyId = (Long) entryCurrency.getPkValue();
        Long targetCurrencyId = (Long) currency.getPkValue();

        // 收款信息汇率：按单据业务日期取汇率
        if(exchangeRateProp.equals("accexchangerate")){
            // The payee rate is looked up against the model using the bill's bizdate and the
            // selector 3.
            return CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId, model,model.getValue("bizdate"),3);
        }

        // 行程汇率：按当前行程行和单据业务日期取汇率
        if(exchangeRateProp.equals("tripexchangerate")){
            DynamicObject curEntry = model.getDataEntity().getDynamicObjectCollection("tripentry").get(index);
            // The trip rate is looked up against the trip row at index, so index must be a valid
            // tripentry row; it uses bizdate with the selector 1.
            return CommonServiceHelper.getExchangeRateFromSysParams(company, costCompany, srcCurrencyId, targetCurrencyId, curEntry, model.getValue("bizdate"),1);
        }

        return new HashMap<>();
    }
    public void refreshEncashamountlabel(BigDecimal amount) {
        IDataModel model = getModel();
        // For reimbursement bills, the passed amount is ignored and replaced by the computed
        // payable amount; other bills show the amount given.
        if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId()) || "er_tripreimbursebill_ssc".equalsIgnoreCase(this.getView().getEntityId())) {
            // 应付金额 = 非月结费用明细申请金额合计 - 冲借款金额合计
            BigDecimal entryAmountWithoutMonthlySettlementTotal = model.getDataEntity(true)
                    .getDynamicObjectCollection("tripentry")
                    .stream()
                    .flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
                    .filter(entryEntity -> !StringUtils.equalsIgnoreCase(entryEntity.getString("settlementtype"), ErTripReimburseBillConstant.SettlementType.MonthlySettlement.getValue()))
                    .map(entryEntity -> entryEntity.getBigDecimal("entryappamount"))
                    .reduce((a, b) -> a.add(b))
                    .orElse(BigDecimal.ZERO);
            // The expense sum covers every expense row under every trip row whose settlement type
            // is not monthly. Example: non-monthly 300 and 100 plus a monthly 200 give 400; a loan
            // clearing of 150 then leaves 250.
            BigDecimal loanClearAmountTotal = BigDecimal.ZERO;
            if (model.getEntryRowCount("clearloanentry") > 0) {
                loanClearAmountTotal = model.getDataEntity(true)
                        .getDynamicObjectCollection("clearloanentry")
                        .stream()
                        .map(clearLoanEntry -> clearLoanEntry.getBigDecimal("loanclearamount"))
                        .reduce((a, b) -> a.add(b))
                        .orElse(BigDecimal.ZERO);
            }
            // The result is not clamped, so loan clearing above the expense total gives a negative
            // amount; for example, 100 - 150 = -50.
            BigDecimal encashAmount = entryAmountWithoutMonthlySettlementTotal.subtract(loanClearAmountTotal);
            // encashamount is written between beginInit and endInit, so it is set as
            // initialization rather than as a normal edit.
            model.beginInit();
            model.setValue("encashamount", encashAmount);
            model.endInit();
            amount = encashAmount;
        }
        Label encashamountlabel = ((Label) this.getControl("totalencashamountlabel"));

        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // The label text is formatted with the current user's money format and the bill currency.
        String amountStr = AmountFormatsUtil.formatMoneyByUser(Long.parseLong(RequestContext.get().getUserId()),currency,amount);
        encashamountlabel.setText( amountStr);
    }

    @Deprecated
    public void refreshTripEntryAmount(DynamicObject tripEntry, String amountField, String tripAmountField, String oriTripAmountField) {
        IDataModel model = getModel();
        // The parameters are ignored; the helper recomputes trip amounts for the whole model.
        TripReimburseServiceHelper.updateTripEntryAmount(model);
    }


    /**
     * 判断是否禁用会计本位币汇率
     *
     * @param rowIndex
     * @param accountCurrency
     */
    protected void isLockAccexchangeByAccCurrency(int rowIndex, DynamicObject accountCurrency) {
        // The payee-row exchange rate is disabled when the row's account currency equals the bill
        // currency and enabled otherwise. A null account currency falls back to the bill currency,
        // so it is disabled; if both are null, both ids are 0 and it is also disabled.
        IDataModel model = this.getModel();
        DynamicObject currencyObj = (DynamicObject) model.getValue("currency");
        Long currencyId = 0L;
        if (currencyObj != null) {
            currencyId = (Long) currencyObj.getPkValue();
        }

        if (accountCurrency == null) {
            accountCurrency = (DynamicObject) model.getValue("currency");
        }
        Long accountCurrencyId = 0L;
        if (accountCurrency != null) {
            accountCurrencyId = (Long) accountCurrency.getPkValue();
        }
        if (currencyId.equals(accountCurrencyId)) {
            this.getView().setEnable(Boolean.valueOf(false), rowIndex, "accexchangerate");
        } else {
            this.getView().setEnable(Boolean.valueOf(true), rowIndex, "accexchangerate");
        }
    }

    @Override
    @SdkDeprecated
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first change-set entry is read, so the new value and row index come from one
        // row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        if (StringUtils.equalsIgnoreCase(propName, "accountcurrency")) {
            // A new account currency on a payee row decides whether that row's exchange rate can
            // be edited.
            isLockAccexchangeByAccCurrency(rowIndex, (DynamicObject) newValue);
        }

        // 申请人或出行人设置改变时，重新获取出行人默认值
        if (StringUtils.equalsIgnoreCase(propName, "applier") || StringUtils.equalsIgnoreCase(propName, "istravelers")) {
            TripBillTravelerUtils.initGetTravelerDefaultValue(this.getModel());
        }


        // The trip type check runs only when this bill has a triptype property and the new company
        // is not null.
        IDataEntityProperty tripTypeProp = getModel().getProperty("triptype");
        if (StringUtils.equals("company", propName) && newValue != null && tripTypeProp != null) {
            checkTripType(getView());
        }
        if(StringUtils.equals("costcompany", propName) && newValue != null ) {
            // 重新设置支付公司
            this.setFundingOrg();
            // A cost company change resets the paying company and then switches the auto-invoice
            // setting for the new cost company's id.
            InvoiceUtils.changeAutoInvoice(this.getModel(),this.getView(),(Long) ((DynamicObject) newValue).getPkValue());
        }

        if (StringUtils.equals("payer", propName)){
            // The new payer, which may be null, sets the account currency of the same row.
            setAccountCurrencyByPayer(this.getView(),(DynamicObject) newValue, rowIndex);
        }
    }


    @Override
    @SdkDeprecated
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        // Save and submit run the org check. A failure cancels the operation; an operation another
        // handler already cancelled stays cancelled.
        if (StringUtils.equalsIgnoreCase(operateKey, "save") || StringUtils.equalsIgnoreCase(operateKey, "submit")) {
            CheckResult checkResult = checkOrgOnsubmit(getModel().getDataEntity());
            if (!args.isCancel() && checkResult.isFail()) {
                args.setCancel(true);
            }
        }
        // copyTripBefore runs for every operation, after the org check and even when the operation
        // is cancelled.
        copyTripBefore(this.getView(), args);

    }


    @Override
    @SdkDeprecated
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // 新增收款方时,默认设置付款币别
        if ("accountentry".equalsIgnoreCase(entryName)) {
            // New payee rows get a default payment currency; every other entry is left to
            // copyTripAfter.
            PayeeServiceHelper.defualtCurrencySetting(e, this.getModel(), this.getView());
        }


        copyTripAfter(this.getView(), e);
    }


    @Override
    @SdkDeprecated
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId =  event.getActionId();
        IDataModel model = this.getView().getModel();
        if ("er_changeapplier".equals(actionId)) {
            // Extensions registered under this extension point wrap the change-applier handling.
            // Any of them returning false from beforeClosedCallBack skips the default handling.
            // afterClosedCallBack still runs in that case, but not on the hand-back path below.
            PluginProxy<ISuperClosedCallBack> pluginProxy = PluginProxy.create(null, ISuperClosedCallBack.class, "FI_ER_SUPERCLOSEDCALLBACK",
                    null);
            AtomicBoolean proceed = new AtomicBoolean(true);
            pluginProxy.callReplace((plugin) -> {
                proceed.set(plugin.beforeClosedCallBack(TripBaseBillEdit.class, "er_changeapplier", true,
                        new Object[] { this.getView(), event.getReturnData() }));
                return null;
            });
            if (proceed.get() && event.getReturnData() != null) {
                // The return data must hold deptId, consignorId and newtel, because toString is
                // called on each of them. newCompanyId and newPositionStr are also read.
                Map<?, ?> map = (Map<?, ?>) event.getReturnData();
                long deptId = Long.parseLong(map.get("deptId").toString());
                String userId = map.get("consignorId").toString();
                String newtel = map.get("newtel").toString();

                if (ErEntityTypeUtils.isTripReimburseBill(model.getDataEntityType().getName())) {
                    Long oldCompanyId = ErCommonUtils.getPk(this.getModel().getValue("company"));
                    // For reimbursement bills, if the new user's open type differs between the old
                    // and new company, this page cannot carry the change. User, department and
                    // both companies go back to the parent, the page closes, and beforeClosed
                    // skips the unsaved-data prompt.
                    if (!TripReimOpenTypeUtils.isSameType(this.getView(), Long.valueOf(userId), oldCompanyId,
                            Long.valueOf(map.get("newCompanyId").toString()))) {
                        UserCurrentDeptInfo ucdi = new UserCurrentDeptInfo(Long.parseLong(userId), deptId,
                                Long.parseLong(map.get("newCompanyId").toString()), oldCompanyId);
                        this.getView().returnDataToParent(ucdi);
                        this.getView().setReturnData(ucdi);
                        this.getView().sendFormAction(this.getView().getParentView());
                        this.getView().close();
                        return;
                    }
                }

                // The applier must already be set. The picture, phone and cached consignorId are
                // updated only when a different user was chosen.
                DynamicObject applier = (DynamicObject) model.getValue("applier");
                String applierId = applier.getPkValue().toString();
                IPageCache pageCache = this.getView().getService(IPageCache.class);
                if (!applierId.equals(userId)) {
                    model.setValue("applier", Long.valueOf(userId));
                    DynamicObject newapplier = (DynamicObject) model.getValue("applier");
                    String applierPicUrl = ErCommonUtils.getUserImageFullPath(Long.valueOf(userId));
                    Image applierPic = (Image) this.getControl("applierpic");
                    applierPic.setUrl(applierPicUrl);
                    model.setValue("tel", newtel);
                    ((Label) getView().getControl("telv")).setText(newtel);

                    pageCache.put("consignorId", userId);
                }
                // Position, company, org and cost department are rewritten even when the applier
                // is unchanged, because the department or company may still differ.
                model.setValue("applierpositionstr", (String) map.get("newPositionStr"));
                ((Label) getView().getControl("applierpositionv")).setText((String) map.get("newPositionStr"));

                model.setValue("company", map.get("newCompanyId"));

                model.setValue("org", Long.valueOf(deptId));
                model.setValue("costdept", Long.valueOf(deptId));

                // 根据显示模式判断是否要将承担部门、承担公司同步
                String shouwType = CommonServiceHelper.getBillCostOrgShowType(this.getView());
                // The cost org show type decides what follows the new department. "3" sets the
                // header costcompany from the department's accounting org. "2" sets cost
                // department and company on the first trip row only, when rows exist. Any other
                // value leaves cost fields alone.
                if ("3".equals(shouwType)) {
                    Long costCompany = CoreBaseBillServiceHelper.getAccountOrgId(Long.valueOf(deptId));
                    model.setValue("costcompany", costCompany);
                }else if("2".equals(shouwType) && this.getModel().getEntryRowCount("tripentry") > 0){
                    model.setValue("entrycostdept",Long.valueOf(deptId), 0);
                    model.setValue("entrycostcompany", CoreBaseBillServiceHelper.getAccountOrgId(Long.valueOf(deptId)), 0);
                }

                // newtel is cached on every pass, even when the applier and phone fields were not
                // updated above.
                pageCache.put("newtel", newtel);
                CommonServiceHelper.setMulWayToVisible(this.getModel(), this.getView());
                //设置多出行人可见性
                CommonServiceHelper.setIsMulTravelers(this.getModel(), this.getView());
                //非多出行人情况下,取消多出行人
                if(model.getValue("ismultravelers") != null && !(Boolean)model.getValue("ismultravelers")){
                    // When the bill does not allow multiple travelers, istravelers is forced to
                    // false; a null flag leaves it as it is.
                    model.setValue("istravelers", false);
                }
                // 本位币根据公司、承担公司取值
                Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(model.getValue("company"), model.getValue("costcompany"));
                // The currency is re-derived only after company and costcompany have been set
                // above, and the trip totals are summed only after that.
                model.setValue("currency", currencyId);
                this.sumTirpEntryAmount();


                if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId())) {
                    // Reimbursement bills recompute the payable amount using the bill's loan check
                    // type before the label is redrawn.
                    AmountChangeUtil.refreshPayAmount(this.getView(), this.getModel(), (String) this.getModel().getValue("loanchecktype"));
                }

                AmountChangeUtil.showPayAmountLable(model, (Label) this.getControl("totalencashamountlabel"), "encashamount");

                String creditlevelStr = CreditLevelServiceHelper.getCreditLevelByUserAndView(userId, this.getView());
                // An empty credit level hides the creditlevel control; otherwise the text is
                // shown.
                if (StringUtils.isEmpty(creditlevelStr)) {
                    getView().setVisible(false, new String[] { "creditlevel" });
                } else {
                    ((Label) this.getControl("creditlevel")).setText(creditlevelStr);
                }

                // Loan write-off rows belong to the previous applier, so on reimbursement bills
                // they are cleared for the new user, but only when the applier changed.
                if (ErEntityTypeUtils.isTripReimburseBill(this.getView().getEntityId()) && !applierId.equals(userId)) {
                    // 清空冲销行-借款单分录
                    deleteWriteOffApply(this.getModel(), Long.valueOf(userId));

                }

                String formId = (String) model.getValue("formid");
                // isloan must be non-null, because it is unboxed to a primitive. Payee rows are
                // rebuilt for the new user unless the bill is a trip request without a loan.
                boolean isLoan = (boolean) model.getValue("isloan");

                if (!ErEntityTypeUtils.isTripReqBill(formId) || isLoan) {
                    CoreBaseBillServiceHelper.changeAccountEntry(model, Long.valueOf(userId));
                }


            }
            pluginProxy.callReplace((plugin) -> {
                plugin.afterClosedCallBack(TripBaseBillEdit.class, "er_changeapplier", true,
                        new Object[] { this.getView(), event.getReturnData() });
                return null;
            });
        }
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 切换申请人后返回部门信息关闭时，不检查数据变更
        if (e.getSource() instanceof BillView) {
            // A UserCurrentDeptInfo return value is set only by the hand-back path in
            // closedCallBack, so only that close skips the data-change check.
            if (((BillView) e.getSource()).getReturnData() instanceof UserCurrentDeptInfo) {
                e.setCheckDataChange(false);
            }
        }
    }




}
