/*
 * After a cost-bearing department changes, checks whether the expense item already entered is
 * still allowed for the bill type, cost company and new department. If it is not, the item is
 * cleared and a tip is shown. The three public entry points each name an item field and a company
 * field, and all share checkExpenseItem, where a rowIndex of -1 marks header fields. The allowed
 * set is ExpenseItemServiceHelper's filter, narrowed to the one item id and tested with
 * QueryServiceHelper.exists against er_expenseitemedit.
 */
package kd.fi.er.formplugin.daily.web.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费用承担部门变化后校验已录的费用项目：费用项目不再适用于新的承担部门（按单据、部门、承担公司的适用范围）时清空并提示。
 */
public class TempCheckExpenseItemUtils {

    private static final String EXPENSE_ITEM_ENTITY = "er_expenseitemedit";

    private TempCheckExpenseItemUtils() {
    }

    /**
     * 日常报销：费用明细分录 expenseentryentity 的 expenseitem
     */
    public static void checkExpenseItemDaily(DynamicObject costDept, IDataModel model, IFormView view, int rowIndex) {
        checkExpenseItem(costDept, model, view, "expenseitem", "entrycostcompany", rowIndex);
    }

    /**
     * 差旅单据：行程分录的 tripexpenseitem
     */
    public static void checkExpenseItemTrip(DynamicObject costDept, IDataModel model, IFormView view, int rowIndex) {
        checkExpenseItem(costDept, model, view, "tripexpenseitem", "entrycostcompany", rowIndex);
    }

    /**
     * 差旅单据表头费用项目 headexpenseitem
     */
    public static void checkExpenseItemTripHead(DynamicObject costDept, IDataModel model, IFormView view) {
        checkExpenseItem(costDept, model, view, "headexpenseitem", "costcompany", -1);
    }

    private static void checkExpenseItem(DynamicObject costDept, IDataModel model, IFormView view, String itemKey,
                                         String costCompanyKey, int rowIndex) {
        // With no department, or no such item field on this form, there is nothing to check.
        if (costDept == null || model.getProperty(itemKey) == null) {
            return;
        }
        // A negative index reads the header value; otherwise the value in that entry row is read.
        Object item = rowIndex < 0 ? model.getValue(itemKey) : model.getValue(itemKey, rowIndex);
        Long itemId = ErCommonUtils.getPk(item);
        // An empty item has nothing to clear.
        if (itemId == null) {
            return;
        }
        Object costCompany = null;
        if (model.getProperty(costCompanyKey) != null) {
            costCompany = rowIndex < 0 ? model.getValue(costCompanyKey) : model.getValue(costCompanyKey, rowIndex);
        }
        // Falls back to the header costcompany when the named company field is missing or empty.
        // For example, a daily row with no entrycostcompany value is checked against the bill's
        // costcompany.
        if (costCompany == null && model.getProperty("costcompany") != null) {
            costCompany = model.getValue("costcompany");
        }
        QFilter filter = ExpenseItemServiceHelper.getExpItemFiltersExcludeBizitemAndProjecttype(getBillType(view),
                ErCommonUtils.getPk(costCompany), ErCommonUtils.getPk(costDept), true);
        // and() narrows the same filter, so the query asks only whether this one item passes the
        // applicability rules.
        filter.and(new QFilter("id", "=", itemId));
        if (QueryServiceHelper.exists(EXPENSE_ITEM_ENTITY, new QFilter[]{filter})) {
            return;
        }
        // Clears with the same header or row split used for the read.
        if (rowIndex < 0) {
            model.setValue(itemKey, null);
        } else {
            model.setValue(itemKey, null, rowIndex);
        }
        view.showTipNotification(ResManager.loadKDString("费用项目不适用于所选费用承担部门，已清空，请重新选择。",
                "TempCheckExpenseItemUtils_0", "fi-er-formplugin"));
    }

    /**
     * 适用单据按单据判断：移动端明细页（不是单据本身）取父页面的单据
     */
    private static String getBillType(IFormView view) {
        IFormView parentView = view.getParentView();
        // Without a parent view or parent model, the page's own entity name is used even when
        // billstatus is absent.
        if (view.getModel().getProperty("billstatus") == null && parentView != null && parentView.getModel() != null) {
            return parentView.getModel().getDataEntityType().getName();
        }
        return view.getModel().getDataEntityType().getName();
    }
}
