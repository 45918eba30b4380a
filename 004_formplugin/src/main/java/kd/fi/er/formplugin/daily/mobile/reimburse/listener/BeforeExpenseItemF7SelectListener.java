/*
 * F7 listener for expense item fields. It reads the cost department at the configured key, and the
 * cost company at the same key with dept replaced by company, falling back to the header
 * costcompany. With a department it adds the full expense item filter; without one it adds only
 * the bill-type and leaf filter. The static getValue is also used by
 * BeforeCostCenterF7SelectListener to read header or entry fields.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 费用项目F7过滤：按单据类型适用的费用项目、费用承担部门适用的费用项目、费用承担公司的基础资料范围，只取叶子节点。
 * 费用承担部门取自构造时给出的字段（表头或分录），费用承担公司取同位置的承担公司字段（字段名中 dept 换为 company），
 * 分录上没有承担公司时取表头承担公司。
 */
public class BeforeExpenseItemF7SelectListener implements BeforeF7SelectListener {

    private final IFormView view;
    private final String billType;
    private final String costDeptKey;

    /**
     * @param view 费用项目字段所在的页面
     * @param billType 按此单据标识过滤适用单据的费用项目
     * @param costDeptKey 费用承担部门字段标识，如 costdept、entrycostdept、travelcostdept
     */
    public BeforeExpenseItemF7SelectListener(IFormView view, String billType, String costDeptKey) {
        this.view = view;
        this.billType = billType;
        this.costDeptKey = costDeptKey;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        IDataModel model = view.getModel();
        int row = event.getRow();
        Long costDeptId = ErCommonUtils.getPk(getValue(model, costDeptKey, row));
        // For example, entrycostdept gives entrycostcompany, travelcostdept gives
        // travelcostcompany and costdept gives costcompany; replace changes every occurrence of
        // dept in the key.
        Long costCompanyId = ErCommonUtils.getPk(getValue(model, costDeptKey.replace("dept", "company"), row));
        if (costCompanyId == null) {
            // costcompany is a header key, so getValue reads it from the header even when the F7
            // sits on an entry row.
            costCompanyId = ErCommonUtils.getPk(getValue(model, "costcompany", row));
        }
        QFilter filter;
        if (costDeptId != null) {
            filter = ExpenseItemServiceHelper.getExpItemFiltersExcludeBizitemAndProjecttype(billType, costCompanyId, costDeptId, true);
        } else {
            // 未录承担部门时只按适用单据过滤
            filter = ExpenseItemServiceHelper.getRelBillFilter(billType).and(new QFilter("isleaf", "=", Boolean.TRUE));
        }
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        listShowParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * 取字段值：表头字段直接取，分录字段取F7所在行；模型中没有该字段时为 null
     */
    static Object getValue(IDataModel model, String key, int row) {
        if (model.getProperty(key) == null) {
            return null;
        }
        // A key among the main entity's own properties, or a negative row, is read as a header
        // value; any other key is read from that row of its entry.
        if (model.getDataEntityType().getProperties().containsKey(key) || row < 0) {
            return model.getValue(key);
        }
        return model.getValue(key, row);
    }
}
