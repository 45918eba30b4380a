/*
 * Keeps the reimctldept value on each expenseentryentity row in step with that row's expense item
 * and cost department, and with the bill's company and org. After new data is created or data is
 * bound, every row is recomputed through refreshAllReimCtlDept. A change to expenseitem or
 * entrycostdept recomputes only the rows in the change set. Both paths end in setReimCtlDept,
 * which asks QuotaCtrlUtil.getQuotaCtrlDeptId for the department id and writes it back to the row.
 * On a form without the reimctldept field, nothing is read or written.
 */
package kd.fi.er.formplugin.daily.web;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;

/**
 * 日常报销费用明细的额度控制部门（reimctldept）：按行的费用项目、费用承担部门及单据的公司、部门取得，
 * 新建、打开单据及费用项目或承担部门变化时刷新。
 */
public class DailyReimburseBillSetReimCtlDeptPlugin extends AbstractFormPlugin {

    private static final String EXPENSE_ENTRY = "expenseentryentity";
    private static final String EXPENSE_ITEM = "expenseitem";
    private static final String ENTRY_COST_DEPT = "entrycostdept";
    private static final String REIM_CTL_DEPT = "reimctldept";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshAllReimCtlDept();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refreshAllReimCtlDept();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only these two fields feed the per-row lookup. A change that covers several rows carries
        // one ChangeData per row, so each affected row is recomputed by itself.
        if (EXPENSE_ITEM.equals(name) || ENTRY_COST_DEPT.equals(name)) {
            for (ChangeData changeData : e.getChangeSet()) {
                setReimCtlDept(changeData.getRowIndex());
            }
        }
    }

    private void refreshAllReimCtlDept() {
        IDataModel model = this.getModel();
        // Returning before the loop spares the row scan on forms that do not carry the field.
        if (model.getProperty(REIM_CTL_DEPT) == null) {
            return;
        }
        int rowCount = model.getEntryRowCount(EXPENSE_ENTRY);
        for (int row = 0; row < rowCount; row++) {
            setReimCtlDept(row);
        }
    }

    private void setReimCtlDept(int row) {
        IDataModel model = this.getModel();
        // A negative index names no entry row, so there is nothing to write.
        if (row < 0 || model.getProperty(REIM_CTL_DEPT) == null) {
            return;
        }
        DynamicObject expenseItem = (DynamicObject) model.getValue(EXPENSE_ITEM, row);
        // Each optional field is read only when the form defines it. A missing field reaches the
        // lookup as null instead of failing in getValue.
        DynamicObject costDept = model.getProperty(ENTRY_COST_DEPT) == null ? null : (DynamicObject) model.getValue(ENTRY_COST_DEPT, row);
        DynamicObject company = model.getProperty("company") == null ? null : (DynamicObject) model.getValue("company");
        DynamicObject dept = model.getProperty("org") == null ? null : (DynamicObject) model.getValue("org");
        Long reimCtlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId(expenseItem, company, dept, costDept);
        // A null or zero id both clear the field, so 0 is never stored as a department reference.
        // For example, a lookup that returns 0L writes null to that row.
        model.setValue(REIM_CTL_DEPT, reimCtlDeptId == null || reimCtlDeptId == 0L ? null : reimCtlDeptId, row);
    }
}
