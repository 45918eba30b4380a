/*
 * Keeps cost centers, cost departments and cost companies in step on expense forms. A department
 * change loads that department's enabled cost center and, through its accountorg, the company. A
 * company change clears cost centers that belong to another company. A cost center change copies
 * the center's accountorg into the company field when checkCompanyMode is true.
 * COSTDEPT_COSTCENTER_MAP tells the row helpers which properties to use, and getValue and setValue
 * choose the top-level or nested-row model call from parentRowIndex.
 */
package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本中心（费用承担成本中心）工具类
 *
 * 费用承担部门决定成本中心：成本中心（bos_costcenter）按所属部门（dept）关联部门，按核算组织（accountorg）
 * 关联费用承担公司，只取启用（enable = "1"）的。成本部门使用方式不是"0"（成本利润分离）时才使用成本中心。
 */
public class ErCostCenterUtil {

    private static final String COSTCENTER_ENTITY = "bos_costcenter";

    /** 单据头的成本中心 */
    private static final String HEAD_COSTCENTER = "std_costcenter";

    /**
     * 分录标识 -> (费用承担部门属性, 费用承担公司属性, 成本中心属性)
     */
    public static final Map<String, ThreeTuple<String, String, String>> COSTDEPT_COSTCENTER_MAP = new HashMap<>(8);

    static {
        // expenseentryentity and tripentry share property names. entryentity holds the travel rows
        // nested under each tripentry row. An entry key that is not in the map makes the row
        // helpers return without change.
        COSTDEPT_COSTCENTER_MAP.put("expenseentryentity", new ThreeTuple<>("entrycostdept", "entrycostcompany", "std_entrycostcenter"));
        COSTDEPT_COSTCENTER_MAP.put("tripentry", new ThreeTuple<>("entrycostdept", "entrycostcompany", "std_entrycostcenter"));
        COSTDEPT_COSTCENTER_MAP.put("entryentity", new ThreeTuple<>("travelcostdept", "travelcostcompany", "travelcostcenter"));
        COSTDEPT_COSTCENTER_MAP.put("expenseentryentity_wait", new ThreeTuple<>("entrycostdept_wait", "entrycostcompany_wait", "std_entrycostcenter_wait"));
    }

    /**
     * 部门对应的启用的成本中心，没有时为null
     */
    public static DynamicObject getCostCenterByCostDept(Long costDeptId) {
        // Null and 0 both mean "no department" and skip the query, returning null.
        if (costDeptId == null || costDeptId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(COSTCENTER_ENTITY,
                new QFilter[]{new QFilter("dept", "=", costDeptId), new QFilter("enable", "=", "1")});
    }

    /**
     * 成本中心的核算组织（费用承担公司）
     */
    public static DynamicObject getCostCompanyByCostCenter(DynamicObject costCenter) {
        // Accepts a loaded DynamicObject or anything ErCommonUtils.getPk can turn into an id, and
        // gives null when no center is found.
        DynamicObject center = loadCostCenter(costCenter);
        return center == null ? null : center.getDynamicObject("accountorg");
    }

    /**
     * 是否叶子节点的成本中心
     */
    public static boolean isLeafCostCenter(Object costCenter) {
        DynamicObject center = loadCostCenter(costCenter);
        // Gives false both for a non-leaf center and for a center that cannot be loaded.
        return center != null && center.getBoolean("isleaf");
    }

    /**
     * 成本中心不属于该费用承担公司时为true（调用方据此清空成本中心）；成本中心或公司为空时为false
     */
    public static boolean costCenterHasCostCompany(Object costCenter, Object costCompany) {
        // Example: a center whose accountorg is 100 with company 200 gives true, and the caller
        // clears the center; with company 100 it gives false.
        DynamicObject center = loadCostCenter(costCenter);
        Long companyId = ErCommonUtils.getPk(costCompany);
        if (center == null || companyId == null || companyId == 0L) {
            return false;
        }
        Long centerCompanyId = ErCommonUtils.getPk(center.getDynamicObject("accountorg"));
        return !companyId.equals(centerCompanyId);
    }

    /**
     * 成本部门使用方式不是"0"时，费用承担公司随成本中心，不随部门
     */
    public static boolean checkCompanyMode(IFormView view) {
        if (view == null) {
            return false;
        }
        // A missing company is looked up as id 0. Only the mode "0" switches cost-center handling
        // off; any other result, null included, counts as on.
        Long companyId = ErCommonUtils.getPk(view.getModel().getValue("company"));
        return !"0".equals(ErCommonUtils.getCostOrgUseMode(companyId == null ? Long.valueOf(0L) : companyId));
    }

    /**
     * 移动端二级页面的申请公司：有父页面时取父页面的
     */
    public static DynamicObject getCompanyForMob(IFormView view) {
        IFormView parent = view.getParentView();
        // Falls back to the view's own model when there is no parent view. The cast assumes
        // company holds a DynamicObject.
        IDataModel model = parent != null ? parent.getModel() : view.getModel();
        return (DynamicObject) model.getValue("company");
    }

    /**
     * 初始化单据头的成本中心：按单据头费用承担部门带出；overwrite为false时只填空值
     */
    public static void initHeadCostCenter(IFormView view, boolean overwrite) {
        IDataModel model = view.getModel();
        // Forms lacking either the head cost center or costdept are left untouched.
        if (model.getProperty(HEAD_COSTCENTER) == null || model.getProperty("costdept") == null) {
            return;
        }
        if (!overwrite && model.getValue(HEAD_COSTCENTER) != null) {
            return;
        }
        DynamicObject costCenter = getCostCenterByCostDept(ErCommonUtils.getPk(model.getValue("costdept")));
        // With overwrite true, a department without an enabled center sets the head center to
        // null. With overwrite false, a failed lookup leaves the empty field unchanged.
        if (costCenter != null || overwrite) {
            model.setValue(HEAD_COSTCENTER, costCenter);
        }
    }

    /**
     * 初始化分录行的成本中心：行上没有成本中心时按行的费用承担部门带出默认值
     */
    public static void initEntryCostCenter(IDataModel model, String entryKey, int rowIndex, int parentRowIndex) {
        ThreeTuple<String, String, String> props = COSTDEPT_COSTCENTER_MAP.get(entryKey);
        if (props == null || model.getProperty(props.item3) == null) {
            return;
        }
        // An existing center on the row is never replaced here; only empty rows get a default.
        if (getValue(model, props.item3, rowIndex, parentRowIndex) != null) {
            return;
        }
        Object costDept = getValue(model, props.item1, rowIndex, parentRowIndex);
        DynamicObject costCenter = getCostCenterByCostDept(ErCommonUtils.getPk(costDept));
        if (costCenter != null) {
            setValue(model, props.item3, costCenter, rowIndex, parentRowIndex);
        }
    }

    /**
     * 按所选部门设置分录行的成本中心，并由成本中心带出行的费用承担公司
     */
    public static void setCostCenterByCostDept(IFormView view, String entryKey, DynamicObject costDept, int rowIndex, int parentRowIndex) {
        ThreeTuple<String, String, String> props = COSTDEPT_COSTCENTER_MAP.get(entryKey);
        IDataModel model = view.getModel();
        if (props == null || model.getProperty(props.item3) == null) {
            return;
        }
        DynamicObject costCenter = getCostCenterByCostDept(ErCommonUtils.getPk(costDept));
        // Unlike initEntryCostCenter, the center is always written, so a department without an
        // enabled center clears the row's center. The company is written only when the new center
        // yields one, and the old company is kept otherwise.
        setValue(model, props.item3, costCenter, rowIndex, parentRowIndex);
        DynamicObject costCompany = getCostCompanyByCostCenter(costCenter);
        if (costCompany != null && model.getProperty(props.item2) != null) {
            setValue(model, props.item2, costCompany, rowIndex, parentRowIndex);
        }
    }

    /**
     * 单据头费用承担公司变化：单据头成本中心不属于新公司时清空
     */
    public static void headCostCompanyChange(DynamicObject costCompany, IFormView view) {
        IDataModel model = view.getModel();
        if (model.getProperty(HEAD_COSTCENTER) == null) {
            return;
        }
        // Clears only when both the center and the company are set and the center's accountorg
        // differs from the company.
        if (costCenterHasCostCompany(model.getValue(HEAD_COSTCENTER), costCompany)) {
            model.setValue(HEAD_COSTCENTER, null);
        }
    }

    /**
     * 分录费用承担公司变化：各分录行（含行程下的差旅明细）的成本中心不属于行的费用承担公司时清空
     */
    public static void entryCostCompanyChange(IFormView view) {
        IDataModel model = view.getModel();
        // First pass covers the top-level entries and addresses rows without a parent. An entry,
        // or a center or company property, that is missing on this form is skipped.
        for (String entryKey : new String[]{"expenseentryentity", "tripentry", "expenseentryentity_wait"}) {
            ThreeTuple<String, String, String> props = COSTDEPT_COSTCENTER_MAP.get(entryKey);
            if (model.getProperty(entryKey) == null || model.getProperty(props.item3) == null || model.getProperty(props.item2) == null) {
                continue;
            }
            int rowCount = model.getEntryRowCount(entryKey);
            for (int row = 0; row < rowCount; row++) {
                clearIfOtherCompany(model, props, row, -1);
            }
        }
        // Second pass covers travel rows nested under each tripentry row. Row counts come from
        // each parent row's entryentity collection, and rows are addressed as (row, parentRow).
        ThreeTuple<String, String, String> travel = COSTDEPT_COSTCENTER_MAP.get("entryentity");
        if (model.getProperty("tripentry") != null && model.getProperty(travel.item3) != null && model.getProperty(travel.item2) != null) {
            DynamicObjectCollection tripEntrys = model.getEntryEntity("tripentry");
            for (int parentRow = 0; parentRow < tripEntrys.size(); parentRow++) {
                int rowCount = tripEntrys.get(parentRow).getDynamicObjectCollection("entryentity").size();
                for (int row = 0; row < rowCount; row++) {
                    clearIfOtherCompany(model, travel, row, parentRow);
                }
            }
        }
    }

    /**
     * 单据头成本中心变化（末级）：非成本利润分离时，单据头费用承担公司随成本中心的核算组织
     */
    public static void costCenterChangeForTrip(IFormView view, Object costCenter) {
        // Same effect as headCostCenterChange with overwrite true: the head company is replaced
        // even when already filled.
        setCompanyByCostCenter(view, "costcompany", costCenter, -1, -1);
    }

    /**
     * 单据头成本中心变化：非成本利润分离时，单据头费用承担公司随成本中心；overwrite为false时只填空值
     */
    public static void headCostCenterChange(IFormView view, Object costCenter, boolean overwrite) {
        IDataModel model = view.getModel();
        // With overwrite false, an existing head company is kept. A form without costcompany is
        // also skipped later by setCompanyByCostCenter.
        if (!overwrite && model.getProperty("costcompany") != null && model.getValue("costcompany") != null) {
            return;
        }
        setCompanyByCostCenter(view, "costcompany", costCenter, -1, -1);
    }

    /**
     * 报销明细（电脑端）成本中心变化：行的费用承担公司随成本中心
     */
    public static void costEntryCenterChangeForTripPC(IFormView view, Object costCenter, int rowIndex) {
        setCompanyByCostCenter(view, "entrycostcompany", costCenter, rowIndex, -1);
    }

    /**
     * 差旅明细（电脑端）成本中心变化：行的费用承担公司随成本中心
     */
    public static void travelEntryCostCenterChangeForPC(IFormView view, Object costCenter, int rowIndex, int parentRowIndex) {
        // The only row wrapper that passes a parent row, since travel rows sit under a tripentry
        // row. The other three address a top-level row with parent -1.
        setCompanyByCostCenter(view, "travelcostcompany", costCenter, rowIndex, parentRowIndex);
    }

    /**
     * 移动端明细页成本中心变化：行的费用承担公司随成本中心
     */
    public static void mobSecondcostEntryCenterChange(IFormView view, Object costCenter, int rowIndex) {
        setCompanyByCostCenter(view, "entrycostcompany", costCenter, rowIndex, -1);
    }

    /**
     * 合同费用明细（电脑端）成本中心变化：行的费用承担公司随成本中心
     */
    public static void costEntryCenterChangeContractForPC(IFormView view, Object costCenter, int rowIndex) {
        setCompanyByCostCenter(view, "entrycostcompany", costCenter, rowIndex, -1);
    }

    /**
     * 申请公司启用了成本中心（成本部门使用方式不是"0"）但没有启用的成本中心时提示维护
     *
     * @param type 检查的场景，"1"为新建单据
     */
    public static void checkCostOrg(AbstractFormPlugin plugin, String type) {
        IFormView view = plugin.getView();
        // Nothing is shown when the company does not use cost centers.
        if (!checkCompanyMode(view)) {
            return;
        }
        Long companyId = ErCommonUtils.getPk(view.getModel().getValue("company"));
        // Checks for any enabled center whose accountorg is the company, and a missing company is
        // checked as id 0.
        if (!QueryServiceHelper.exists(COSTCENTER_ENTITY, new QFilter[]{new QFilter("enable", "=", "1"),
                new QFilter("accountorg", "=", companyId == null ? Long.valueOf(0L) : companyId)})) {
            view.showTipNotification(ResManager.loadKDString("当前公司已启用成本中心，但没有可用的成本中心，请联系管理员维护。",
                    "ErCostCenterUtil_0", "fi-er-business"));
        }
    }

    private static void setCompanyByCostCenter(IFormView view, String companyKey, Object costCenter, int rowIndex, int parentRowIndex) {
        IDataModel model = view.getModel();
        // Returns without change for a null center, a form without the company property, or a
        // company whose use mode is "0".
        if (costCenter == null || model.getProperty(companyKey) == null || !checkCompanyMode(view)) {
            return;
        }
        DynamicObject costCompany = getCostCompanyByCostCenter(loadCostCenter(costCenter));
        // A center without accountorg leaves the existing company in place instead of clearing it.
        if (costCompany == null) {
            return;
        }
        // A negative rowIndex means a head field; callers pass -1 for that.
        if (rowIndex < 0) {
            model.setValue(companyKey, costCompany);
        } else {
            setValue(model, companyKey, costCompany, rowIndex, parentRowIndex);
        }
    }

    private static void clearIfOtherCompany(IDataModel model, ThreeTuple<String, String, String> props, int rowIndex, int parentRowIndex) {
        Object costCenter = getValue(model, props.item3, rowIndex, parentRowIndex);
        Object costCompany = getValue(model, props.item2, rowIndex, parentRowIndex);
        if (costCenterHasCostCompany(costCenter, costCompany)) {
            setValue(model, props.item3, null, rowIndex, parentRowIndex);
        }
    }

    private static Object getValue(IDataModel model, String key, int rowIndex, int parentRowIndex) {
        // A parentRowIndex of 0 or more addresses row rowIndex inside parent row parentRowIndex;
        // -1 addresses a row of a top-level entry. setValue follows the same rule.
        return parentRowIndex >= 0 ? model.getValue(key, rowIndex, parentRowIndex) : model.getValue(key, rowIndex);
    }

    private static void setValue(IDataModel model, String key, Object value, int rowIndex, int parentRowIndex) {
        if (parentRowIndex >= 0) {
            model.setValue(key, value, rowIndex, parentRowIndex);
        } else {
            model.setValue(key, value, rowIndex);
        }
    }

    private static DynamicObject loadCostCenter(Object costCenter) {
        if (costCenter == null) {
            return null;
        }
        // A DynamicObject is used as it is without reloading. Any other value is reduced to an id
        // by ErCommonUtils.getPk and loaded from the cache, and a null id gives null.
        if (costCenter instanceof DynamicObject) {
            return (DynamicObject) costCenter;
        }
        Long id = ErCommonUtils.getPk(costCenter);
        return id == null ? null : BusinessDataServiceHelper.loadSingleFromCache(id, COSTCENTER_ENTITY);
    }
}
