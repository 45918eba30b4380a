/*
 * Keeps the cost department, cost company and currency that a pushed bill arrives with, instead of
 * the values the base expense edit logic would assign during binding. It also adds a cost-center
 * selection listener to the entry field and sets the cost-organisation use mode before binding.
 * Copied bills and bills that were not pushed use the base binding unchanged.
 */
package kd.fi.er.formplugin.publicbiz.bill.common;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.web.ErExpenseBaseEdit;
import kd.fi.er.formplugin.util.FormOperateUtil;

public class PubBizPushBillHandleApplierEdit extends ErExpenseBaseEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit entryCostCenterF7 = this.getControl("entrycostcenter");
        // The listener is added only when the form has an entrycostcenter control.
        if (entryCostCenterF7 != null) {
            BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener =
                new BeforeCostCenterF7SelectListener(this.getView());
            entryCostCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        // 复制时直接走基类的逻辑
        if (FormOperateUtil.isCopyOperate(e)) {
            super.afterBindData(e);
            return;
        }

        if (this.getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            // 保留下推带来的费用承担部门、公司和币别，避免被基类逻辑覆盖
            IDataModel model = getModel();
            // The pushed values are captured before the base call and written back inside
            // beginInit/endInit. The dirty flag saved here is restored afterwards, so writing them
            // back does not mark the bill as changed.
            model.beginInit();
            boolean dataChanged = model.getDataChanged();
            DynamicObject costdept = (DynamicObject) this.getModel().getValue("costdept");
            DynamicObject costcompany = (DynamicObject) this.getModel().getValue("costcompany");
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            super.afterBindData(e);
            if (costdept != null) {
                // Values are written back by primary key; a field that was empty after the push
                // keeps whatever the base logic set.
                this.getModel().setValue("costdept", costdept.getPkValue());
            }
            if (costcompany != null) {
                this.getModel().setValue("costcompany", costcompany.getPkValue());
            }
            if (currency != null) {
                this.getModel().setValue("currency", currency.getPkValue());
            }
            model.endInit();
            model.setDataChanged(dataChanged);
            // The company display is refreshed explicitly once the init block ends.
            this.getView().updateView("company");
        } else {
            super.afterBindData(e);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Runs after the base preparation, so the cost-org use mode is in place before the fields
        // are bound.
        CoreBaseBillServiceHelper.setBillCostOrgUseMode(getModel());
    }
}
