/*
 * Decides whether changing the main organisation or the applier on an expense child form needs a
 * confirmation from the user. Values are compared by primary key through ErCommonUtils.getPk.
 * isChange counts a change only when the two organisations resolve to different base currencies.
 * confirmMessage reads the child form's org and applier and the parent bill's fields, and returns
 * the first prompt text that applies or null when no prompt is needed.
 */
package kd.fi.er.business.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 切换申请单单据组织，提示工具类.
 * 
 */
public class ChangeMainOrgUtil {

    /**
     * 判断主组织是否已变化
     *
     * @param newValue
     * @param oldValue
     * @return： boolean
     */
    public static boolean isChange(Object newValue, Object oldValue) {
        // Returns false when the keys match, and also when different orgs share one base currency.
        // Example: org 1 and org 2 both mapping to currency 10 give false.
        boolean change = false;
        if (!objEquals(newValue, oldValue)) {
            Long oldCurrency = BaseCurrencyServiceHelper.getBaseCurrencyId(ErCommonUtils.getPk(oldValue));
            Long newCurrency = BaseCurrencyServiceHelper.getBaseCurrencyId(ErCommonUtils.getPk(newValue));
            change = !Objects.equals(oldCurrency, newCurrency);
        }
        return change;
    }

    /**
     * 判断对象是否相同
     *
     * @param newValue
     * @param oldValue
     * @return： boolean
     */
    public static boolean objEquals(Object newValue, Object oldValue) {
        // Two nulls, or two objects whose getPk keys are equal, count as equal.
        return Objects.equals(ErCommonUtils.getPk(oldValue), ErCommonUtils.getPk(newValue));
    }

    /**
     * 切换组织的提示信息
     *
     * @param model
     * @param view
     */
    @SdkDeprecated
    public static String confirmMessage(IDataModel model, IFormView view) {
        IFormView parentView = view.getParentView();
        // Vehicle bills never get a prompt.
        if ("er_dailyvehiclebill".equals(parentView.getEntityId())) {
            return null;
        }
        IDataModel parentModel = parentView.getModel();
        DynamicObject dept = (DynamicObject) model.getValue("org");
        // The company and cost-company ids both come from the selected org's key. Together they
        // select the new base currency below.
        Long companyId = CoreBaseBillServiceHelper.initCompanyByDept((Long) dept.getPkValue());
        Long CostCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(true, (Long) dept.getPkValue());
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        String formId = parentView.getEntityId();
        // 冲预付款
        if (ErEntityTypeUtils.isCheckingpayBill(formId)) {
            DynamicObjectCollection writeoffmoney = parentModel.getDataEntity(true)
                    .getDynamicObjectCollection("writeoffmoney");
            // 申请人和组织都变化时提示
            if (null != writeoffmoney && !writeoffmoney.isEmpty() && !objEquals(applier, parentModel.getValue("applier"))
                    && !objEquals(dept, parentModel.getValue("org"))) {
                return ResManager.loadKDString("冲预付款分录将被清空，请确认是否切换。",
                        "ChangeMainOrgUtil_4", "fi-er-business",
                        new Object[0]);
            }
        }

        // 单据上本位币
        Long currencyId = ErCommonUtils.getPk(parentModel.getValue("currency"));
        // With no currency on the parent, neither the currency prompt nor the traveler prompts are
        // shown.
        if (currencyId == null) {
            return null;
        }
        // 切换后对应本位币
        Long newCurrencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(companyId, CostCompanyId);
        // A base-currency change takes priority over the traveler prompts below.
        if (!currencyId.equals(newCurrencyId)) {
            return ResManager.loadKDString("变更申请人将导致本位币改变，已填写信息将清空。是否确认切换？",
                    "ChangeMainOrgUtil_3", "fi-er-business",
                    new Object[0]);
        }
        if (ErEntityTypeUtils.isTripReqBill(formId) || ErEntityTypeUtils.isTripReimburseBill(formId)) {
            // Traveler prompts apply only to the two trip bill types when istravelers is set. An
            // applier change is checked first; an unchanged org then skips the prompt. Otherwise
            // TripBillTravelerUtils decides, given the parent's company and the new company.
            boolean istravelers = (boolean) parentModel.getValue("istravelers");
            if (istravelers) {
                // 申请人或者部门变化才能清除出差人
                if (!objEquals(applier, parentModel.getValue("applier"))) {
                    return ResManager.loadKDString("申请人已变化，出差人需重新选择，是否确定切换？",
                            "ChangeMainOrgUtil_1", "fi-er-business",
                            new Object[0]);
                }
                if (objEquals(dept, parentModel.getValue("org"))) {
                    return null;
                }
                return TripBillTravelerUtils.needRecoverTravels(
                        ErCommonUtils.getPk(parentModel.getValue("company")), companyId)
                                ? ResManager.loadKDString("申请人部门发生变化，出差人需重新选择，是否确定切换？",
                                        "ChangeMainOrgUtil_2", "fi-er-business",
                                        new Object[0])
                                : null;
            }
        }
        return null;
    }
}
