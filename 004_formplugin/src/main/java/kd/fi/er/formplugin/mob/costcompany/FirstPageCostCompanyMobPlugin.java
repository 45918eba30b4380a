/*
 * Binds the shared first-page cost company logic to the daily expense entry expenseentryentity and
 * item field expenseitem, adds an expense item F7 filter, and delegates item checks on department
 * change to the daily check utility.
 */
package kd.fi.er.formplugin.mob.costcompany;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.web.util.TempCheckExpenseItemUtils;

public class FirstPageCostCompanyMobPlugin extends AbstractFirstPageCostCompanyMobPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        IDataModel model = this.getView().getModel();
        // The current model's entity type name, not the parent's, is passed to the filter along
        // with the entrycostdept field key.
        String number = model.getDataEntityType().getName();
        BasedataEdit expenseitemF7 = (BasedataEdit) this.getControl("expenseitem");
        expenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "entrycostdept"));
    }

    @Override
    public String getExpenseEntryName() {
        return "expenseentryentity";
    }

    @Override
    public String getExpenseItemKey() {
        return "expenseitem";
    }

    @Override
    protected void checkExpenseItem(DynamicObject costDept, int rowIndex) {
        TempCheckExpenseItemUtils.checkExpenseItemDaily(costDept, this.getModel(), this.getView(), rowIndex);
    }

}
