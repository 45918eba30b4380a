/*
 * F7 listener for cost center fields. Before the list opens, it adds an enabled filter and looks
 * up the cost company field paired with the cost center field in COST_COMPANY_KEYS. It reads that
 * company at the F7's row and, if there is a value, limits the list to cost centers whose
 * accountorg is that company. getCostCompanyId is protected so subclasses can supply a fallback
 * company.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 成本中心F7过滤：只列启用的、属于费用承担公司（核算组织）的成本中心。
 * 承担公司取与成本中心字段同位置的承担公司字段：表头 std_costcenter 对 costcompany，
 * 分录 std_entrycostcenter 对 entrycostcompany，行程分录 travelcostcenter 对 travelcostcompany，
 * 组织规则分录 std_entrycostcenter_crule 对 entrycostcompany_orgrule。
 */
public class BeforeCostCenterF7SelectListener implements BeforeF7SelectListener {

    /**
     * Maps each cost center key to its paired cost company key; a field that is not mapped gets no
     * company filter.
     */
    private static final Map<String, String> COST_COMPANY_KEYS = new HashMap<>(8);

    static {
        COST_COMPANY_KEYS.put("std_costcenter", "costcompany");
        COST_COMPANY_KEYS.put("std_entrycostcenter", "entrycostcompany");
        COST_COMPANY_KEYS.put("travelcostcenter", "travelcostcompany");
        COST_COMPANY_KEYS.put("std_entrycostcenter_crule", "entrycostcompany_orgrule");
    }

    private final IFormView view;

    public BeforeCostCenterF7SelectListener(IFormView view) {
        this.view = view;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        // event.getRow() gives the entry row for entry fields;
        // BeforeExpenseItemF7SelectListener.getValue ignores the row for header fields.
        Long costCompanyId = getCostCompanyId(view.getModel(), event.getProperty().getName(), event.getRow());
        // With no company, the list shows every enabled cost center.
        if (costCompanyId != null) {
            listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("accountorg", "=", costCompanyId));
        }
    }

    /**
     * 成本中心所在位置的费用承担公司
     */
    protected Long getCostCompanyId(IDataModel model, String costCenterKey, int row) {
        String costCompanyKey = COST_COMPANY_KEYS.get(costCenterKey);
        if (costCompanyKey == null) {
            return null;
        }
        return ErCommonUtils.getPk(BeforeExpenseItemF7SelectListener.getValue(model, costCompanyKey, row));
    }
}
