/*
 * F7 listener for the cost company field. The allowed ids are computed each time the F7 opens,
 * from the department and company fixed at construction, and applied as an id-in filter.
 */
package kd.fi.er.formplugin.daily.mobile.reimburse.listener;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;

/**
 * 费用承担公司F7过滤：只可选费用承担部门关联的核算组织。
 * 部门与公司在注册监听时取定；部门向上找不到核算组织时，只可选申请人公司。
 */
public class BeforeCostCompanyF7SelectListener implements BeforeF7SelectListener {

    private final Long costDeptId;
    private final Long companyId;

    public BeforeCostCompanyF7SelectListener(Long costDeptId, Long companyId) {
        this.costDeptId = costDeptId;
        this.companyId = companyId;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        List<Long> range = new ArrayList<>();
        if (costDeptId != null) {
            range.addAll(CoreBaseBillServiceHelper.findCostCompanysByCostDept(costDeptId));
        }
        // The applier company is used only when the department gives no companies; for example, a
        // department mapped to nothing gives [companyId]. If both are null, the filter receives an
        // empty list.
        if (range.isEmpty() && companyId != null) {
            range.add(companyId);
        }
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", range));
    }
}
