/*
 * Handles the header cost department and cost company on the first mobile page. At registration it
 * attaches F7 filters to both fields. When the header cost department changes, it derives the
 * accounting organization from the department, writes it to the cost company, and has the subclass
 * check the expense item on every expense row. Subclasses name the expense entry through
 * ICostCompanyProp and implement checkExpenseItem.
 */
package kd.fi.er.formplugin.mob.costcompany;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;

/**
 * 移动端单据第一页（单据头）的费用承担公司与部门：
 * 承担部门、承担公司的F7过滤；表头承担部门变化时按部门带出承担公司，并校验各费用分录行的费用项目。
 */
public abstract class AbstractFirstPageCostCompanyMobPlugin extends AbstractMobBillPlugIn implements ICostCompanyProp {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The department filter is added whenever the field exists on the form.
        BasedataEdit costDeptF7 = (BasedataEdit) this.getControl("costdept");
        if (costDeptF7 != null) {
            costDeptF7.addBeforeF7SelectListener(new BeforeCostDeptF7SelectListener(this.getView()));
        }
        BasedataEdit costCompanyF7 = (BasedataEdit) this.getControl("costcompany");
        Object costDept = this.getModel().getValue("costdept");
        // The company filter is built from the department and company values present at
        // registration; with no department yet, no company filter is added.
        if (costCompanyF7 != null && costDept != null) {
            costCompanyF7.addBeforeF7SelectListener(new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept),
                    ErCommonUtils.getPk(this.getModel().getValue("company"))));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!"costdept".equals(e.getProperty().getName())) {
            return;
        }
        // Only the first entry of the change set is read.
        DynamicObject costDept = (DynamicObject) e.getChangeSet()[0].getNewValue();
        // Clearing the department changes neither the company nor any row check.
        if (costDept == null) {
            return;
        }
        IDataModel model = this.getModel();
        CostDeptF7ChangePram pram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, model.getValue("costcompany"),
                model.getValue("company"));
        // The accounting organization is resolved from the new department together with the
        // current cost company and company.
        Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(pram);
        // The cost company is left as it is when no organization is found or the form has no cost
        // company field.
        if (costCompanyId != null && model.getProperty("costcompany") != null) {
            model.setValue("costcompany", costCompanyId);
        }
        // Every row of the subclass's expense entry is checked against the new department.
        int rowCount = model.getEntryRowCount(getExpenseEntryName());
        for (int row = 0; row < rowCount; row++) {
            checkExpenseItem(costDept, row);
        }
    }

    /**
     * 按新的承担部门校验该行的费用项目
     */
    protected abstract void checkExpenseItem(DynamicObject costDept, int rowIndex);
}
