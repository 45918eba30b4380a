/*
 * Backs a child dialog that lets the user switch the applier of a parent expense bill, then hands
 * the new applier, department, company, position and phone back to that bill. afterCreateNewData
 * seeds the dialog from the parent model. propertyChanged and closedCallBack keep org, position
 * and phone in step with the chosen applier. click validates the choice, then either asks for
 * confirmation or finishes at once. Both paths, and confirmCallBack, end in clickOk, which returns
 * a map to the parent, sends a form action to the parent view and closes the dialog; the fields
 * applier, org, applierpositionstr, tel and formid of the dialog model carry the state between
 * these steps.
 */
package kd.fi.er.formplugin.web;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.UserEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.bizinterface.common.user.IUserInfoService;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ChangeMainOrgUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripReimOpenTypeUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * 切换申请人
 */
public class ChangeApplier extends AbstractFormPlugin implements IUserInfoService {

    /**
     * Control keys of the dialog's confirm and cancel buttons; both get click listeners, but click
     * acts on the confirm key alone.
     */
    public static final String BTN_OK = "btnok";
    public static final String BTN_CANCLE = "btncancel";

    /**
     * Callback ids for the confirmation box: the trip-type id replaces the main-org id when the
     * trip reimbursement entry form would change, and confirmCallBack proceeds on Yes for either
     * one.
     */
    public static final String SWITCH_MAIN_ORG = "switchmainorg";
    public static final String SWITCH_TRIP_TYPE = "switchtriptype";

    private static final Log logger = LogFactory.getLog(ChangeApplier.class);

    /**
     * 监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering both keys here is what lets click receive presses of the two buttons.
        this.addClickListeners(new String[]{BTN_OK, BTN_CANCLE});
        initF7();
    }

    /**
     * 初始化申请人F7，包含所有下级
     */
    public void initF7() {
        // Lets the applier picker list users from all subordinate units, then hands the view and
        // this plugin to beforeShowApplier.
        UserEdit applierF7 = this.getControl("applier");
        applierF7.setIsIncludeAllSub(true);
        beforeShowApplier(this.getView(), this);
    }

    @Override
    @SdkDeprecated
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        // Without a parent view there is nothing to copy from, so the dialog keeps its default
        // values.
        if (parentView == null) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        IDataModel model = this.getModel();
        DataEntityPropertyCollection properties = model.getDataEntityType().getProperties();
        // Copies, by name, every property of this dialog that the parent model also has, so
        // matching fields start with the bill's current values; properties the parent lacks are
        // left untouched.
        for (IDataEntityProperty property : properties) {
            String propName = property.getName();
            logger.info("当前prop" + propName + " 父页面属性" + parentModel.getProperty(propName));
            if (parentModel.getProperty(propName) != null) {
                model.setValue(propName, ErCommonUtils.getObjectValue(parentModel.getValue(propName)));
            }
        }
        // For the checking-pay bill the department comes from the parent's applierdept rather than
        // org, so applier and org are set again explicitly, and phone and formid are taken from
        // the applier object.
        if (parentView.getEntityId().equals("er_checkingpaybill")) {
            DynamicObject applier = parentModel.getDataEntity(true).getDynamicObject("applier");
            model.setValue("applier", ErCommonUtils.getObjectValue(parentModel.getValue("applier")));
            model.setValue("org", ErCommonUtils.getObjectValue(parentModel.getValue("applierdept")));
            if (null != applier) {
                DynamicObjectCollection entryentity = applier.getDynamicObjectCollection("entryentity");
                if (entryentity != null && entryentity.size() > 0) {
                    // Each non-part-time job entry writes its position in turn, so with several
                    // main jobs the last one in the collection wins.
                    entryentity.stream().filter(entry -> !entry.getBoolean("ispartjob"))
                            .forEach(entry -> model.setValue("applierpositionstr", entry.getString("position")));
                }
                model.setValue("tel", applier.getString("phone"));
                model.setValue("formid", "er_checkingpaybill");
            }
        }
    }

    /**
     * 值改变事件，主要用于申请人F7的回填
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change row is read; applier and org are both base-data fields, so their
        // new value is cast to DynamicObject below.
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        String propName = e.getProperty().getName();

        IDataModel model = this.getModel();
        switch (propName) {
            case "applier":
                DynamicObject applier = (DynamicObject) newValue;
                // Clearing the applier shows an error and leaves org, position and phone as they
                // were.
                if (applier == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择申请人。", "ChangeApplier_0", "fi-er-formplugin", new Object[0]));
                    return;
                }
                // Org, position and phone are refilled from the user map of the new applier, so
                // switching applier also resets the department to that user's.
                Long applierid = (Long) applier.getPkValue();
                Map<String, Object> userInfo = CommonServiceHelper.getUserMap(applierid);
                String tel = (String) userInfo.get("tel");
                model.setValue("org", userInfo.get("org"));
                model.setValue("applierpositionstr", userInfo.get("applierpositionstr"));
                model.setValue("tel", tel);
                break;
            case "org":
                DynamicObject selectedDept = (DynamicObject) newValue;
                // A missing department or one with primary key 0 aborts the change with a business
                // exception, as does a department whose company resolves to null or 0.
                if ((selectedDept == null) || ((Long) selectedDept.getPkValue() == 0)) {
                    throw new KDBizException(ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ChangeApplier_1", "fi-er-formplugin", new Object[0]));
                }
                Long companyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) selectedDept.getPkValue());
                if (companyId == null || companyId == 0L) {
                    throw new KDBizException(ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "ChangeApplier_1", "fi-er-formplugin", new Object[0]));

                }
                // Reads the current applier from the model, so an applier must already be set when
                // org changes. Each job entry of that user whose department equals the selected
                // one writes its position; the last match wins, and with no match the old position
                // stays.
                Long userId = (Long) ((DynamicObject) model.getValue("applier")).getPkValue();
                DynamicObject user = CommonServiceHelper.getUser(userId);
                DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
                for (DynamicObject userEntry : userEntrys) {
                    DynamicObject dept = userEntry.getDynamicObject("dpt");
                    Object pkValue = dept.getPkValue();
                    if (Objects.equals(selectedDept.getPkValue(), pkValue)) {
                        model.setValue("applierpositionstr", userEntry.getString("position"));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 单击事件，主要处理确认按钮点击
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The event source is cast to Control to read its key; only the confirm button has a case.
        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case BTN_OK:

                DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
                if (applier == null) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择申请人。", "ChangeApplier_0", "fi-er-formplugin", new Object[0]));
                    return;
                }
                DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
                // 申请人的常用公司的信息
                Long companyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) dept.getPkValue());
                String billtype = (String) this.getModel().getValue("formid");
                // 此类单据直接确认，不校验费用承担公司及本位币
                if (ErEntityTypeUtils.isReimCtlApplyBill(billtype) || ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
                    clickOk();
                    return;
                }

                // The cost-bearing company defaults to the accounting org found for the
                // department. When the parent bill has a costorgusemode field and the company's
                // org-use mode is "1" or "2", it is replaced by the company of the department's
                // cost center, which must then be non-null and nonzero.
                Long costCompany = CoreBaseBillServiceHelper.getAccountOrgId(true, (Long) dept.getPkValue());

                IDataEntityProperty costorgusemode = this.getView().getParentView().getModel().getDataEntity().getDataEntityType().getProperties().get("costorgusemode");
                String orgUseMode = ErCommonUtils.getCostOrgUseMode(companyId);
                if (costorgusemode != null && (StringUtils.equals("1", orgUseMode) || StringUtils.equals("2", orgUseMode))) {
                    DynamicObject costCenter = ErCostCenterUtil.getCostCenterByCostDept(ErCommonUtils.getPk(dept));
                    costCompany = ErCommonUtils.getPk(ErCostCenterUtil.getCostCompanyByCostCenter(costCenter));
                    if (costCompany == null || costCompany == 0L) {
                        throw new KDBizException(ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "ErExpenseBaseEdit_2", "fi-er-formplugin", new Object[0]));
                    }
                }

                // The base currency is looked up from the applier company and the cost company; if
                // none is found, the switch stops with an exception.
                DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(companyId, costCompany);
                if (currency == null) {
                    throw new KDBizException(ResManager.loadKDString("请联系管理员设置本位币。", "ChangeApplier_3", "fi-er-formplugin", new Object[0]));
                }
                // 切换申请人的确认提示信息
                String confirmMessage = ChangeMainOrgUtil.confirmMessage(this.getModel(), this.getView());
                // Defaults are an OK/Cancel box with the main-org callback id; the trip branch
                // below may change both the message and the id.
                MessageBoxOptions messageBoxOptions = MessageBoxOptions.OKCancel;
                String switchKey = SWITCH_MAIN_ORG;
                IFormView pView = this.getView().getParentView();
                // The payee check runs when this company parameter is "1" and the parent is a
                // daily loan, daily reimbursement, trip reimbursement, trip request or grid trip
                // reimbursement bill. An applier whose default payee account has no currency is
                // rejected; an applier with no default account passes.
                String isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(companyId);

                if (pView != null && "1".equals(isgetaccountcurrency) && (ErEntityTypeUtils.isDailyLoanBill(pView.getEntityId())
                        || ErEntityTypeUtils.isDailyReimburseBill(pView.getEntityId()) || ErEntityTypeUtils.isTripReimburseBill(pView.getEntityId())
                        || ErEntityTypeUtils.isTripReqBill(pView.getEntityId()) || "er_tripreimbill_grid".equals(pView.getEntityId()))) {
                    DynamicObject payer = PayeeServiceHelper.getDefaultAccount((Long) applier.getPkValue());
                    if (payer != null && payer.get("currency") == null) {
                        throw new KDBizException(ResManager.loadKDString("请先维护申请人默认收款信息的币种。", "ChangeApplier_5", "fi-er-formplugin", new Object[0]));
                    }
                }
                //处理差旅单据的所属域
                if (pView != null && ErEntityTypeUtils.isTripReimburseBill(pView.getEntityId())) {
                    // Compares the entry form type for the parent's current company with the one
                    // for the new company. When they differ, the message becomes a notice that the
                    // current form will close and a new one will open, and the callback id becomes
                    // SWITCH_TRIP_TYPE.
                    Long oldCompanyId = ErCommonUtils.getPk(pView.getModel().getValue("company"));
                    Long userId = (Long) ((DynamicObject) this.getModel().getValue("applier")).getPkValue();
                    if (!TripReimOpenTypeUtils.isSameType(pView, userId, oldCompanyId, companyId)) {
                        confirmMessage = ResManager.loadKDString("切换申请人后，申请人公司的差旅报销单填单界面与当前界面不同，系统将退出当前界面，打开新界面。", "ChangeApplier_4", "fi-er-formplugin", new Object[0]);
                        switchKey = SWITCH_TRIP_TYPE;
                    }
                }
                // A blank message means nothing needs confirming, so the switch completes at once;
                // otherwise clickOk waits for confirmCallBack.
                if (StringUtils.isNotBlank(confirmMessage)) {
                    this.getView().showConfirm(confirmMessage, messageBoxOptions, new ConfirmCallBackListener(switchKey, this));
                } else {
                    clickOk();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 确认回调
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Closing the box with anything but Yes, or with an unknown callback id, leaves the dialog
        // open and unchanged.
        if (SWITCH_MAIN_ORG.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            clickOk();
        } else if (SWITCH_TRIP_TYPE.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            clickOk();
        }
    }

    /**
     * Builds the result for the parent bill from the current model; org, applier and
     * applierpositionstr are dereferenced here, so all three must be set.
     */
    private void clickOk() {
        IDataModel model = this.getModel();
        DynamicObject dept = (DynamicObject) model.getValue("org");
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        String positionStr = model.getValue("applierpositionstr").toString();
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) dept.getPkValue());
        // The returned map carries newOrgNumber, deptId, consignorId (the applier key),
        // newCompanyId, newPositionStr and newtel; the company is derived from the department
        // again at this point.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("newOrgNumber", dept.get("number"));
        String billtype = (String) this.getModel().getValue("formid");
        if (!ErEntityTypeUtils.isDailyVehicleBill(billtype)) {
            CoreBaseBillServiceHelper.getAccountOrgId(true, (Long) dept.getPkValue());
        }
        map.put("deptId", dept.get("id"));
        map.put("consignorId", applier.getPkValue());
        map.put("newCompanyId", companyId);
        map.put("newPositionStr", positionStr);
        map.put("newtel", model.getValue("tel"));
        // Order here: return the data, send the form action to the parent view, then close the
        // dialog.
        this.getView().returnDataToParent(map);
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        IDataModel model = getModel();
        // Handles a closed list picker: no return data, or an empty selection, leaves the model
        // unchanged.
        if (null == e.getReturnData()) {
            return;
        }
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        if (returnData.size() < 1) {
            return;
        }
        // Uses the first selected row. Its primary key is the user, and its entry key, when
        // present, picks the matching job entry; without an entry key the user's non-part-time
        // entry is used.
        ListSelectedRow selectedRow = returnData.get(0);
        Long userId = (Long) selectedRow.getPrimaryKeyValue();
        model.setValue("applier", userId);
        Long entryPkValue = (Long) selectedRow.getEntryPrimaryKeyValue();
        DynamicObject user = CommonServiceHelper.getUser(userId);
        String tel = (String) user.get("phone");
        model.setValue("tel", tel);

        DynamicObjectCollection deptEntrys = user.getDynamicObjectCollection("entryentity");
        DynamicObject deptEntry = null;
        if (entryPkValue == null) {
            deptEntry = deptEntrys.stream().filter(deptE -> !deptE.getBoolean("ispartjob")).findAny().orElse(null);
        } else {
            deptEntry = deptEntrys.stream().filter(deptE -> Objects.equals(entryPkValue, deptE.getPkValue())).findAny().orElse(null);
        }
        // Position and org are set only when a job entry was found; otherwise they keep their
        // previous values while applier and phone are already updated.
        if (deptEntry != null) {
            model.setValue("applierpositionstr", deptEntry.getString("position"));
            model.setValue("org", ErCommonUtils.getPk(deptEntry.getDynamicObject("dpt")));
        }
    }
}
