/*
 * Drives the mobile expense home page. Each entry block registered for clicks opens a mobile list,
 * bill or form, mostly as a floating page. List pages go through showMobList, which picks the app
 * id, by license for two bill types. On first data creation and after every child page closes,
 * initNotReimburse reloads the current user's pending figures and hides blocks whose value is
 * zero. closedCallBack also carries on the add-new dialog flow by opening the form that dialog
 * returned, and reopens the expense list after a record bill closes.
 */
package kd.fi.er.formplugin.daily.mobile;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.mobile.amount.query.AmountQueryAndReimburseForMobUtils;
import kd.fi.er.formplugin.pool.mobile.OpenFormUtil;
import kd.fi.er.model.FormModel;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no per-instance state beyond constants; everything shown or hidden lives in the view
 * returned by getView.
 */
public class ErMainPagePlugin extends AbstractMobFormPlugin {

    private static final Log logger = LogFactory.getLog(ErMainPagePlugin.class);

    private static final String CACHE_TAX_REG_NUM = "cacheTaxRegNum";

    /**
     * Default app id for pages opened here; showMobList may replace it with PUB_APP_ID for
     * licensed tenants.
     */
    private static final String IR_APP_ID = "exp";
    /**
     * Alternate app id, set directly on three list pages in click and chosen by showMobList when
     * the tenant holds that license.
     */
    private static final String PUB_APP_ID = "cexp";

    private static final String MBLOCK_PUBLICREIMBURSE = "mblock_publicreimburse";

    //业务控制申请单实体
    private static final String MBLOCK_REIMCTLAPPLY = "mblock_reimctlapply";

    //费用申请单-日常车辆
    private static final String MBLOCK_DAILYVEHICLEBIL = "mblock_dailyvehiclebil";

    /**
     * 注册事件
     *
     * @param e 事件对象
     */
    @Override
    @SdkDeprecated
    public void registerListener(EventObject e) {
        // Calls the base first, then registers the keys. Each of the 22 keys has a matching case
        // in click, and a key left out here would never reach click.
        super.registerListener(e);
        this.addClickListeners("mblock_reimburse", "mblock_loan", "floatbuttonap_new", "mcostrequest", "amt_query",
                "flex_dailylaon",
                "flex_receivable", "imag_help",
                //移动端共享报销单
                MBLOCK_PUBLICREIMBURSE,
                //新增对公还款单
                "mblock_repay",
                //新增移动端费用记账-记费用
                "expense_record",
                //新增移动端费用记账-记差旅
                "expense_jcl",
                //新增移动端费用记账我的费用
                "expense_wdfy",
                //新增-业务控制申请单
                MBLOCK_REIMCTLAPPLY,
                //新增-预收单
                "mblock_prepaybill",
                //新增 -预付申请单
                "mblock_applypaybill",
                //审批待办
                "wf_mobile",
                //新增-费用申请单-日常车辆
                MBLOCK_DAILYVEHICLEBIL,
                //新增-报销项目申请单
                "mblock_applyproject",
                //新增-"餐费申请单"
                "mblock_mealbill",
                //新增-"合同单"
                "mblock_contract",
                //差旅看板
                "mblock_boards");
    }

    /**
     * 绑定数据后设置入口可见性
     *
     * @param e
     *            事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hooks this plugin into ShowInvoiceCloudPageUtil's check callback before the entries are
        // shown.
        ShowInvoiceCloudPageUtil.registCheckback(this);
        IFormView view = this.getView();
        // The amount query entry shows only when the helper allows it; otherwise its click case
        // can't be reached from the page.
        view.setVisible(AmountQueryAndReimburseForMobUtils.isCanShowAmtQuery(), "amt_query");

        //设定差旅看板是否可见
        view.setVisible(QueryServiceHelper.exists("er_biz_info", new QFilter[] {new QFilter("enable", "=", "1")}),
            new String[] {"mblock_boards"});
    }

    /**
     * 新增数据完成后
     *
     * @param e
     *            事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The summary is filled once the new page data exists, so the controls read by
        // initNotReimburse are already there.
        super.afterCreateNewData(e);
        initNotReimburse();
    }

    /**
     * Runs before this page itself opens. A null app id or "tra" is replaced by IR_APP_ID and any
     * other value is kept: null becomes "exp", while "cexp" stays "cexp".
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        // The event source is the show parameter of the page being opened, so changes here take
        // effect on that open.
        FormShowParameter showParameter = (FormShowParameter)e.getSource();

        if (showParameter.getAppId() == null || showParameter.getAppId().equals("tra")) {
            showParameter.setAppId(IR_APP_ID);
        }
    }

   /**
     * 控制点击事件
     *
     * @param evt 事件对象
     */
    @Override
    @SdkDeprecated
    public void click(EventObject evt) {
        //获取控件标识
        Control control = (Control)evt.getSource();
        // The control key picks the branch; any key without a case falls to default and nothing
        // opens.
        String key = control.getKey();
        // Only flex_dailylaon fills this map. The other showMobList calls pass null, so they set
        // no custom params.
        Map<String, Object> paraMap = new HashMap<>();

        switch (key) {
            case "mblock_reimburse":
                // Daily reimbursement isn't one of the licensed bill ids, so it always opens under
                // IR_APP_ID.
                showMobList("er_dailyreimbursebill", "er_reimbursebill_moblist", null, null);
                break;
            //共享报销单
            case MBLOCK_PUBLICREIMBURSE:
                // The public reimbursement list goes through the license check in showMobList and
                // may open under PUB_APP_ID.
                showMobList("er_publicreimbursebill", "er_reimbursebill_moblist", null, null);
                break;
            case "mblock_loan":
                showMobList("er_dailyloanbill", "er_dlbill_mobtemplate", null, null);
                break;
            //移动端对公还款单
            case "mblock_repay":
                showMobList("er_repaymentbill", "er_repaybill__mobtemplate", null, null);
                break;
            case "floatbuttonap_new":
                // Opens the add-new dialog with form type "5" and callback on. closedCallBack
                // reacts to a close whose action id equals this form id, ignoring case, and opens
                // whatever form it returned.
                FormModel formModel =  new FormModel("er_addnew_dialog_daily", ResManager.loadKDString("新增", "ErMainPagePlugin_0", "fi-er-formplugin",  new Object[0]), "5", true);
                ShowPageUtils.showPage(formModel, this);
                break;
            //费用申请单
            case "mcostrequest":
                showMobList("er_dailyapplybill", "er_dapplybill_mobtemplate", null, null);
                break;
            //额度查询入口
            case "amt_query":
                // Opened floating with no close callback, so closing it only refreshes the
                // summary.
                MobileFormShowParameter formShowParameter = new MobileFormShowParameter();
                formShowParameter.setAppId(IR_APP_ID);
                formShowParameter.setFormId("er_employee_amt_query_mb");
                formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
                formShowParameter.setCaption(ResManager.loadKDString("额度查询", "ErMainPagePlugin_1", "fi-er-formplugin",  new Object[0]));
                this.getView().showForm(formShowParameter);
                break;

            case "flex_dailylaon":
                // The custom parameter tabKey=noReimburse and a caption are handed to the loan
                // list, unlike the plain mblock_loan entry.
                paraMap.put("tabKey", "noReimburse");
                showMobList("er_dailyloanbill", "er_dlbill_mobtemplate", paraMap, ResManager.loadKDString("待报销", "ErMainPagePlugin_3", "fi-er-formplugin",  new Object[0]));
                break;
            case "flex_receivable":
                // The receivable block opens the same list as mblock_reimburse.
                showMobList("er_dailyreimbursebill", "er_reimbursebill_moblist", null, null);
                break;
            case "imag_help":
                Map<String, Object> para = new HashMap<String, Object>();
                para.put("formId", "er_todotips");
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
                // Help opens modal with action id "callBackName". closedCallBack has no branch for
                // that id, so its close only runs the summary refresh.
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "callBackName");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
                break;

            case "expense_record":
                //新建
                kd.bos.bill.MobileBillShowParameter mfsp = new kd.bos.bill.MobileBillShowParameter();
                // The action id expense_record makes closedCallBack open the "my expense" list
                // once this bill closes.
                mfsp.setCloseCallBack(new CloseCallBack(this, "expense_record"));
                mfsp.setAppId(IR_APP_ID);
                mfsp.setFormId("er_expense_recordbill_mob");
                mfsp.getOpenStyle().setShowType(ShowType.Floating);
                mfsp.setCaption(ResManager.loadKDString("记费用", "ErMainPagePlugin_8", "fi-er-formplugin",  new Object[0]));
                this.getView().showForm(mfsp);
                break;

            case "expense_jcl":
                //新建
                kd.bos.bill.MobileBillShowParameter mfspJcl = new kd.bos.bill.MobileBillShowParameter();
                // Same as expense_record: closing this bill sends closedCallBack into its expense
                // list branch.
                mfspJcl.setCloseCallBack(new CloseCallBack(this, "expense_jcl"));
                mfspJcl.setAppId(IR_APP_ID);
                mfspJcl.setFormId("er_trip_recordbill_mob");
                mfspJcl.getOpenStyle().setShowType(ShowType.Floating);
                mfspJcl.setCaption(ResManager.loadKDString("记差旅", "ErMainPagePlugin_9", "fi-er-formplugin",  new Object[0]));
                this.getView().showForm(mfspJcl);
                break;

            case "expense_wdfy":
                // Opens the expense list straight away, with no close callback.
                MobileFormShowParameter mfspWdfy = new MobileFormShowParameter();
                mfspWdfy.setAppId(IR_APP_ID);
                mfspWdfy.setFormId("er_expense_list_card_mb");
                mfspWdfy.getOpenStyle().setShowType(ShowType.Floating);
                mfspWdfy.setCaption(ResManager.loadKDString("我的费用", "ErMainPagePlugin_10",  "fi-er-formplugin",  new Object[0]));
                this.getView().showForm(mfspWdfy);
                break;

            case MBLOCK_REIMCTLAPPLY:
                // Uses the generic bos_moblist template and IR_APP_ID, because this bill id isn't
                // license-checked.
                showMobList("er_reimctlapplybill", "bos_moblist", null, null);
                break;
            case "mblock_prepaybill":
                // The prepay list goes through the license check in showMobList.
                showMobList("er_prepaybill", "bos_moblist", null, null);
                break;
            case "mblock_applypaybill":
                // Built inline rather than through showMobList, so the app id is always PUB_APP_ID
                // whatever the license.
                MobileListShowParameter parameterp = new MobileListShowParameter();
                parameterp.setBillFormId("er_applypaybill");
                parameterp.setFormId("bos_moblist");
                parameterp.getOpenStyle().setShowType(ShowType.Floating);
                parameterp.setAppId(PUB_APP_ID);
                parameterp.setHasRight(true);
                this.getView().showForm(parameterp);
                break;
            case "wf_mobile":
                // The approval list URL is the client context path plus a fixed mobile hash route,
                // passed to the page as customParam.url.
                String clientFullContextPath = RequestContext.get().getClientFullContextPath();
                String suffixUrl = "mobile.html#/form/wf_mobilelist_mob";
                String url = clientFullContextPath + suffixUrl;
                Map<String, Object> custom_param = new HashMap<String, Object>();
                custom_param.put("url", url);
                Map<String, Object> paramMap = new HashMap<String, Object>();
                paramMap.put("formType", "5");
                paramMap.put("formId", "er_wfmobilelist_mb");
                paramMap.put("customParam", custom_param);
                // No close callback is wanted, so closing this page triggers no branch in
                // closedCallBack.
                paramMap.put("needCallBack",Boolean.FALSE);
                paramMap.put("formName", ResManager.loadKDString("审批待办", "ErMainPagePlugin_7", "fi-er-formplugin",  new Object[0]));
                ShowPageUtils.showPage(paramMap, this);
                break;
            case MBLOCK_DAILYVEHICLEBIL:
                this.showMobList("er_dailyvehiclebill","bos_moblist",null,null);
                break;
            case "mblock_applyproject":
                //新增报销项目申请单
                MobileListShowParameter parameter = new MobileListShowParameter();
                // Like mblock_applypaybill, this always opens under PUB_APP_ID with rights
                // granted.
                parameter.setBillFormId("er_applyprojectbill");
                parameter.setFormId("bos_moblist");
                parameter.getOpenStyle().setShowType(ShowType.Floating);
                parameter.setAppId(PUB_APP_ID);
                parameter.setHasRight(true);
                this.getView().showForm(parameter);
                break;
            //新增-餐费申请单
            case "mblock_mealbill":
                this.showMobList("er_mealapplication_bill","bos_moblist",null,null);
                break;
            case "mblock_contract":
                //新增合同申请单
                MobileListShowParameter contractParm = new MobileListShowParameter();
                // Same inline pattern, fixed to PUB_APP_ID.
                contractParm.setBillFormId("er_contractbill");
                contractParm.setFormId("bos_moblist");
                contractParm.getOpenStyle().setShowType(ShowType.Floating);
                contractParm.setAppId(PUB_APP_ID);
                contractParm.setHasRight(true);
                this.getView().showForm(contractParm);
                break;
            case "mblock_boards":
               // No app id or caption is set here, unlike the other floating pages.
               MobileFormShowParameter mobParameter = new MobileFormShowParameter();
               mobParameter.setFormId("er_trip_boards_financemob");
               mobParameter.getOpenStyle().setShowType(ShowType.Floating);
               getView().showForm(mobParameter);
                break;
            // Unregistered or unknown keys are ignored.
            default:
                break;
        }
    }

    /**
     * Opens a floating mobile list of billFormId with template formId. Worked example: for
     * er_prepaybill with licenses {"EXP","CEXP"} the app id ends as "cexp"; with {"exp"} or an
     * empty set it stays "exp"; for any other bill id no license lookup happens. A null caption or
     * null paraMap is simply skipped.
     */
    private void showMobList(String billFormId, String formId, Map<String, Object> paraMap, String caption) {
        MobileListShowParameter showParameter = new MobileListShowParameter();
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(formId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        String appid = IR_APP_ID;
        // The license lookup runs only for these two bill ids, which keeps it off the other list
        // clicks.
        if(billFormId.equals("er_prepaybill") || billFormId.equals("er_publicreimbursebill")){
            // 获取当前租户的所有许可
            Set<String> licenseModules = LicenseServiceHelper.getLicenseModules();
            // 按许可选择应用，具备cexp许可时优先使用cexp
            if (CollectionUtils.isNotEmpty(licenseModules)) {
                if(licenseModules.stream().anyMatch(module -> IR_APP_ID.equalsIgnoreCase(module))){
                    appid = IR_APP_ID;
                }
                // This check runs last, so a tenant holding both licenses ends with PUB_APP_ID;
                // matching ignores case.
                if(licenseModules.stream().anyMatch(t -> PUB_APP_ID.equalsIgnoreCase(t))){
                    appid = PUB_APP_ID;
                }
            }
        }
        showParameter.setAppId(appid);
        // With a null caption, the caption the list form provides is kept.
        if(caption != null) {
            showParameter.setCaption(caption);
        }
        if (paraMap != null) {
            showParameter.setCustomParams(paraMap);
        }
        // Every list opened here is marked as already having rights.
        showParameter.setHasRight(true);
        getView().showForm(showParameter);
    }

    /**
     * Opens the reimbursement-type selection page with rawInvoiceLst under the custom key
     * invoiceReimburse. It uses an empty caption, form type "5" and callback on, as the add-new
     * dialog does.
     */
    protected void jumpToSelectPage(List rawInvoiceLst) {
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("invoiceReimburse", rawInvoiceLst);

        FormModel formModel =  new FormModel("er_reimtype_select", "", "5", true, customParam);
        ShowPageUtils.showPage(formModel, this);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The refresh runs first on every close, whichever child closed, so figures changed by the
        // child page are shown even when no branch below matches.
        initNotReimburse();
        String actionId = e.getActionId();
        if ("er_addNew_dialog_daily".equalsIgnoreCase(actionId)) {
            if (e.getReturnData() != null) {
                FormModel formModel = (FormModel)e.getReturnData();
                if (formModel == null) {
                    return;
                }
                // An empty form id from the dialog shows a "coming soon" message and opens
                // nothing.
                String formId = formModel.getFormId();
                if (StringUtils.isEmpty(formId)) {
                    getView().showMessage(ResManager.loadKDString("敬请期待", "ErMainPagePlugin_4", "fi-er-formplugin",  new Object[0]));
                    return;
                }
                FormShowParameter formShowParameter = formModel.getFormShowParameter();
                Map<String, Object> params = formModel.getCustomParam();
                // An appId in the model's custom params overrides the app id already on the show
                // parameter; a null params map or absent key leaves it alone.
                if (Objects.nonNull(params) &&Objects.nonNull(params.get("appId"))) {
                    formShowParameter.setAppId((String)params.get("appId"));
                }
                if (formModel.getCallBack()) {
                    // The callback is keyed by the target form id. When that form closes, only the
                    // refresh above runs unless the id matches one of these branches.
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, formModel.getFormId()));
                }
                this.getView().showForm(formShowParameter);
            }
        }else if("expense_record".equalsIgnoreCase(actionId) || "expense_jcl".equalsIgnoreCase(actionId)){
            //记费用，记差旅
            OpenFormUtil.openMobileFormPage(getView(), ResManager.loadKDString("我的费用", "ErMainPagePlugin_10", "fi-er-formplugin",
                    new Object[0]), "er_expense_list_card_mb", ShowType.Floating, null, new CloseCallBack(this, "er_expense_list_card_mb11"));
        }
    }

    /**
     * Loads three figures for the current user: the trip not-reimbursed count, the outstanding
     * trip amount, and the receivable still in daily reimbursement. Blocks are only hidden here,
     * never set visible, so each zero figure hides its own block and all three zero hide the
     * parent.
     */
    public void initNotReimburse() {
        Long currentUserID = CommonServiceHelper.getCurrentUserID();
        Map<String, Object> countMap = CommonServiceHelper.getNotReimburseCountUsedByEmPage(CommonServiceHelper.getCurrentUserID());

        // The map value is cast and unboxed, so this key must hold an Integer.
        int tripNotReimburseCount = (int)countMap.get("tripNotReimburseCount");
        BigDecimal amount = CommonServiceHelper.getTripReimburseOutStandingAmount(currentUserID);

        kd.bos.form.control.Label labelap_receivablev = (kd.bos.form.control.Label)this.getView().getControl("labelap_receivablev");
        BigDecimal notArrivedBankAmount = CommonServiceHelper.getReceivableInDailyReimburse(currentUserID);
        // The base currency of the request's current org is used only to format the receivable
        // label.
        DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(Long.valueOf(RequestContext.get().getOrgId()));
        // The label text is set even when the amount is zero, although its block is hidden just
        // below.
        AmountFormatsUtil.setAmountLabel(labelap_receivablev, currency, notArrivedBankAmount);

        //0.00的不展示
        if (tripNotReimburseCount == 0) {
            this.getView().setVisible(false, "flex_waiting");
        }

        // compareTo is used instead of equals so the scale is ignored: 0.00 compared with ZERO
        // gives 0 and hides the block, while 0.00 equals ZERO would be false.
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            this.getView().setVisible(false, "flex_oustangding");
        }
        if (notArrivedBankAmount.compareTo(BigDecimal.ZERO) == 0) {
            // A zero receivable also hides the flex_receivable click entry, so its case in click
            // can't be reached.
            this.getView().setVisible(false, "flex_receivable");

        }
        // 更改为三个元素都为0时 流程为0元素父级隐藏
        if (tripNotReimburseCount == 0 && amount.compareTo(BigDecimal.ZERO) == 0 && notArrivedBankAmount.compareTo(BigDecimal.ZERO) == 0) {
            // Example: count 0 with both amounts 0.00 hides all four blocks; count 2 with both
            // amounts 0 hides only the two amount blocks and keeps the parent.
            this.getView().setVisible(false, "flex_notreimburse");
        }
    }
}
