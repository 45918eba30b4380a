/*
 * Decides which expense items in er_expenseitemedit a bill or expense entry row may use. The core
 * filter requires enabled items linked to the bill type, excludes items limited to other
 * departments, adds the cost company's base-data filter and can restrict to leaf items.
 * getAllEnableExpItem narrows that further by business item and project type, then adds
 * upstream-bill items with or. Department exclusion reads t_bd_expitemreldept and, when present,
 * ThreadCache entries holding org relations and precomputed sets. It depends on the haverelorg
 * flag, which updateAllHaveRelOrg sets and which is refreshed lazily when no item carries it.
 */
package kd.fi.er.business.servicehelper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 费用项目帮助类
 */

public class ExpenseItemServiceHelper {

    /**
     * The class name serves as the algorithm key passed to DB.queryDataSet.
     */
    private static final String ALGO = ExpenseItemServiceHelper.class.getName();
    private static Log logger = LogFactory.getLog(ExpenseItemServiceHelper.class);

    @SdkDeprecated
    public static QFilter getRelExpItemsFilter(String billType, Long costDeptId) {
        logger.info("---costDeptId---" + costDeptId);
        QFilter relBillFilter = getRelBillFilter(billType);
        QFilter relDeptFilter = getRelDeptFilter(costDeptId);

        // 合并适用单据与适用部门两个过滤条件
        return relBillFilter.and(relDeptFilter);
    }

    @SdkDeprecated
    public static QFilter getRelBillFilter(String billType) {

        //加入根据单据类型关联的费用项目过滤
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
        // A null list adds no bill-type restriction, so every enabled item passes this part.
        List<Long> relatedBillExpenseItem = CommonServiceHelper.getRelatedExpenseItemByBillType(billType);
        if (relatedBillExpenseItem != null) {
            QFilter treeFilter = new QFilter("id", "in", relatedBillExpenseItem);
            qFilter.and(treeFilter);
        }

        return qFilter;
    }

    @SdkDeprecated
    public static QFilter getRelDeptFilter(Long costDeptId) {

        //排除不适用于该费用承担部门的费用项目
        QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
        Set<Long> notRelatedDeptExpenseItem = getNotRelOrgExpItemIds(costDeptId);
        // A null or empty excluded set adds no restriction.
        if (notRelatedDeptExpenseItem != null && notRelatedDeptExpenseItem.size() > 0) {
            QFilter treeFilter = new QFilter("id", "not in", notRelatedDeptExpenseItem);
            qFilter.and(treeFilter);
        }

        return qFilter;
    }

    @SdkDeprecated
    public static Set<Long> getNotRelOrgExpItemIds(Long costDeptId) {
        // 是否已更新费用项目的 haverelorg 标识
        if (!QueryServiceHelper.exists("er_expenseitemedit", new QFilter[]{new QFilter("haverelorg", "=", true)})) {
            updateAllHaveRelOrg();
        }
        List<Long> orgList = new ArrayList<>();
        List<Long> allOrgs = new ArrayList<>();
        orgList.add(costDeptId);

        // 查询涉及的管理组织[包含上下级关联]
        if(ThreadCache.exists("costDepAdminOrgRelationMap")){
            // 使用线程缓存中的组织关系
            final Map<Long, Set<Long>>  costDepAdminOrgRelationMap = (Map<Long, Set<Long>>) ThreadCache.get("costDepAdminOrgRelationMap");
            // The cache maps a cost department ID to its related org IDs. A missing entry is
            // treated as having no relatives.
            Set<Long> costDepAdminOrgRelation =  costDepAdminOrgRelationMap.get(costDeptId);
            List<Long> depIdLists = costDepAdminOrgRelation == null ? new ArrayList<>() : new ArrayList<>(costDepAdminOrgRelation);
            allOrgs.addAll(depIdLists);
        }else {
            allOrgs = OrgUnitServiceHelper.getAdminOrgRelation(orgList, true);
        }
        // 费用承担组织添加进去
        allOrgs.add(costDeptId);
        // Removes nulls, such as a null costDeptId, so the list can end up empty and skip the
        // exclusion step.
        allOrgs.removeIf(v -> v == null);

        // 查询 拥有部门 的费用项目
        Set<Long> allExpIdsHaveDept = new HashSet<>(10000);
        // With no orgs, the empty set is returned and nothing is excluded.
        if (!allOrgs.isEmpty()) {
            if(ThreadCache.exists("allExpIdsHaveDeptMap")){
                allExpIdsHaveDept = (Set<Long>) ThreadCache.get("allExpIdsHaveDeptMap");
            }else {
                QFilter relOrgFilter = new QFilter("haverelorg", "=", true);
                DynamicObjectCollection items = QueryServiceHelper.query("er_expenseitemedit", "id", new QFilter[]{relOrgFilter});
                allExpIdsHaveDept = items.stream().map(i -> i.getLong("id")).collect(Collectors.toSet());
                // Later calls in the same thread reuse this set instead of querying again.
                ThreadCache.put("allExpIdsHaveDeptMap",allExpIdsHaveDept);
            }

            Set<Long> expIdsHaveThisDept = new HashSet<>(100);
            // Without the cache, the link table is queried for every org in allOrgs. The cached
            // map is looked up by costDeptId alone, so allOrgs is not used in that branch.
            if(!ThreadCache.exists("costDepExpItemRelationMap")){
                SqlBuilder sb = new SqlBuilder();
                sb.append("select distinct fexpitemid from t_bd_expitemreldept where ");
                sb.appendIn("frelorgid", allOrgs.toArray());

                try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.basedata, sb)) {
                    for (Row row : ds) {
                        expIdsHaveThisDept.add(row.getLong("fexpitemid"));
                    }
                }
            }else {
                final Map<Long, Set<Long>>  depExpItemRelationMap = (Map<Long, Set<Long>>) ThreadCache.get("costDepExpItemRelationMap");
                Set<Long> expIds = depExpItemRelationMap.get(costDeptId);
                // A missing map entry removes nothing, so every flagged item is excluded.
                expIdsHaveThisDept.addAll(expIds == null ? new HashSet<>() : expIds);
            }
            // 复制后再移除，避免修改线程缓存中的集合
            allExpIdsHaveDept = new HashSet<>(allExpIdsHaveDept);
            allExpIdsHaveDept.removeAll(expIdsHaveThisDept);
        }

        return allExpIdsHaveDept;
    }

    @SdkDeprecated
    public static List<Long> getUpBillExpItemId(DynamicObject bill) {
        //适用单据：日常费用报销单、对公报销单、分摊单、日常借款单
        //根据单据公司的参数，判断是否显示上游单据的费用项目
        List<Long> result = new ArrayList<>();
        String billType = bill.getDynamicObjectType().getName();
        boolean isNeed = ErEntityTypeUtils.isDailyReimburseBill(billType) || ErEntityTypeUtils.isPublicReimburseBill(billType) || ErEntityTypeUtils.isShareBill(billType) || ErEntityTypeUtils.isDailyLoanBill(billType);

        if (!isNeed) {
            return result;
        }

        DynamicObject company = bill.getDynamicObject("company");

        if (company == null) {
            return result;
        }

        if (!SystemParamterUtil.isShowParentbillExpenseitem(ErCommonUtils.getPk(company))) {
            return result;
        }

        if (ErEntityTypeUtils.isShareBill(billType)) {
            DynamicObjectCollection expenseEntryCollction = bill.getDynamicObjectCollection("expenseentryentity_wait");

            if (expenseEntryCollction != null && expenseEntryCollction.size() > 0) {
                for (DynamicObject entry : expenseEntryCollction) {
                    DynamicObject expenseitem = entry.getDynamicObject("expenseitem_wait");
                    if (expenseitem != null) {
                        result.add((Long) expenseitem.getPkValue());
                    }
                }
            }
        } else if (ErEntityTypeUtils.isDailyLoanBill(billType)) {
            //借款单：费用项目取关联的日常申请单、项目申请单的费用项目
            // 合并表头与费用分录的源单关联（源单表id -> 源单id）
            Map<Long, List<Long>> tableMapBill = bill.getDynamicObjectCollection("billhead_lk").stream()
                    .collect(Collectors.groupingBy(item -> item.getLong("billhead_lk_stableid"), Collectors.mapping(item -> item.getLong("billhead_lk_sbillid"), Collectors.toList())));
            // Merges the entry-level source links into the header map by source table ID. Example:
            // header {T1:[5]} with entries {T1:[6], T2:[7]} becomes {T1:[5,6], T2:[7]}.
            bill.getDynamicObjectCollection("expenseentryentity").stream()
                    .flatMap(row -> row.getDynamicObjectCollection("expenseentryentity_lk").stream())
                    .collect(Collectors.groupingBy(item -> item.getLong("expenseentryentity_lk_stableid"), Collectors.mapping(item -> item.getLong("expenseentryentity_lk_sbillid"), Collectors.toList())))
                    .entrySet()
                    .forEach(entry -> {
                        // computeIfPresent must run first: once it appends, the key exists and
                        // computeIfAbsent does nothing. In the reverse order, a new key's list
                        // would be inserted and then appended to itself, doubling it.
                        tableMapBill.computeIfPresent(entry.getKey(), (k, v) -> {
                            v.addAll(entry.getValue());
                            return v;
                        });
                        tableMapBill.computeIfAbsent(entry.getKey(), k -> entry.getValue());
                    });

            // Slot 1 holds the fixed enabled-item condition. Slot 0 is overwritten for each source
            // table, which works because forEach runs sequentially.
            QFilter[] qFilters = new QFilter[2];
            qFilters[1] = new QFilter("expenseentryentity.expenseitem.enable", "=", Boolean.TRUE);
            Set<Long> resultSet = new HashSet<>(tableMapBill.size());
            tableMapBill.entrySet()
                    .forEach(entry -> {
                        // The source table ID is resolved to an entity number. Only daily apply
                        // bills and project apply bills contribute items; links to other types are
                        // ignored.
                        String entryNumber = EntityMetadataCache.loadTableDefine(entry.getKey()).getEntityNumber();
                        if (ErEntityTypeUtils.isDailyApplyBill(entryNumber) || ErEntityTypeUtils.isApplyProjectBill(entryNumber)) {
                            qFilters[0] = new QFilter("id", "in", entry.getValue());
                            DynamicObjectCollection sourceBills = QueryServiceHelper.query(entryNumber, "expenseentryentity,expenseentryentity.expenseitem.id", qFilters);
                            // Gives one row per source expense entry. Null IDs are dropped and the
                            // set removes repeats across source bills.
                            Set<Long> expenseItemIds = sourceBills.stream().map(row -> row.getLong("expenseentryentity.expenseitem.id")).filter(Objects::nonNull).collect(Collectors.toSet());
                            resultSet.addAll(expenseItemIds);
                        }
                    });

            result.addAll(resultSet);

            return result;

        } else {
            // For the other two bill types, items come from both the loan write-off entries and
            // the apply write-off entries.
            DynamicObjectCollection loanEntryCollction = bill.getDynamicObjectCollection("writeoffmoney");
            DynamicObjectCollection applyEntryCollction = bill.getDynamicObjectCollection("writeoffapply");

            if (loanEntryCollction != null && loanEntryCollction.size() > 0) {
                for (DynamicObject entry : loanEntryCollction) {
                    DynamicObject expenseitem = entry.getDynamicObject("sourceexpenseitem");
                    if (expenseitem != null) {
                        result.add((Long) expenseitem.getPkValue());
                    }
                }
            }

            if (applyEntryCollction != null && applyEntryCollction.size() > 0) {
                for (DynamicObject entry : applyEntryCollction) {
                    DynamicObject expenseitem = entry.getDynamicObject("expenseitemfield");
                    if (expenseitem != null) {
                        result.add((Long) expenseitem.getPkValue());
                    }
                }
            }

        }
        return result;
    }

    @Deprecated
    public static boolean checkExpenseItem(Long sysParamCompanyId, Long userOrgId, Long costDeptId, String billType, List<Long> includesExpenseItemIds, Long sourceId) {
        // Always returns false, whatever the arguments.
        return false;
    }

    /**
     * 返回控制策略为 5 的过滤条件
     *
     * @param useId
     * @return
     */
    @Deprecated
    public static QFilter getUseOrgFilter(Long useId) {
        // useId is ignored; the filter is always ctrlstrategy = "5".
        return new QFilter("ctrlstrategy", "=", "5");
    }

    /**
     * 获取费用分录可用的费用项目id（包含上游单据的费用项目，不限叶子节点）
     *
     * @param entry 报销单费用分录
     */
    public static List<Long> getAllEnableExpItemNoLeaf(DynamicObject entry) {
        // The entry's parent is used as the bill. Upstream-bill items are included and non-leaf
        // items are allowed.
        return getAllEnableExpItemIds((DynamicObject) entry.getParent(), entry, true, false);
    }

    /**
     * 获取可用费用项目的过滤条件
     *
     * @param bill 单据
     * @param costCompany 费用承担公司
     * @param entrycostdept 费用承担部门
     * @param includeSourceBillExpenseItem 是否包含原单费用项目
     * @param isleaf 是否只过滤叶子节点
     * @return
     */
    private static List<QFilter> getAllEnableExpItem(DynamicObject bill, Long costCompany, Long entrycostdept, boolean includeSourceBillExpenseItem, boolean isleaf) {

        // 费用项目相关过滤条件
        // 组装leaf、baseDataFilter过滤条件
        QFilter relExpItemsFilter = getExpItemFiltersExcludeBizitemAndProjecttype(bill.getDynamicObjectType().getName(), costCompany, entrycostdept, isleaf);

        // 加入业务项目对应的费用项目过滤
        if (bill.getDataEntityType().getProperties().containsKey("bizitem")) {
            final DynamicObject bizitem = bill.getDynamicObject("bizitem");
            if (bizitem != null) {
                // An empty number set leaves the filter unchanged.
                Set<String> nums = FeeStandardHelper.getStandardTypeFilterInExpenseItem(bizitem);
                if (!nums.isEmpty()) {
                    QFilter bizItemFilter = new QFilter("number", "in", nums);
                    relExpItemsFilter = relExpItemsFilter.and(bizItemFilter);
                }
            }
        }

        // 加入projectTypeFilter
        DynamicObject projectType = null;
        if (bill.getDynamicObjectType().getProperty("projecttype") != null) {
            if ((projectType = bill.getDynamicObject("projecttype")) != null) {
                // Collects the expense item IDs from the project type's entries. An empty list
                // adds no restriction.
                List<Long> numbers = projectType.getDynamicObjectCollection("entryentity").stream().map(a -> a.getLong("expenseitem.id")).collect(Collectors.toList());
                if (numbers.size() > 0) {
                    QFilter projectTypeFilter = new QFilter("id", "in", numbers);
                    relExpItemsFilter = relExpItemsFilter.and(projectTypeFilter);
                }
            }
        }

        // 上游单据的费用项目也可选
        if (includeSourceBillExpenseItem) {
            List<Long> upBillExpItemId = getUpBillExpItemId(bill);
            if (!upBillExpItemId.isEmpty()) {
                // Upstream items are added with or, after every and condition has been applied to
                // relExpItemsFilter.
                relExpItemsFilter = relExpItemsFilter.or(new QFilter("id", "in", upBillExpItemId));
            }
        }

        // Returns a single-element list, which cannot be modified.
        return Collections.singletonList(relExpItemsFilter);
    }

    /**
     * 费用项目过滤条件
     * er_expenseitemedit
     * 1. 按费用承担公司的基础资料过滤
     * 2. 叶子节点（isleaf 为 true 时）
     * 3. 适用部门
     * 4. 适用单据
     *
     * @param entityId
     * @param costCompany
     * @param isleaf
     * @return
     */
    public static QFilter getExpItemFiltersExcludeBizitemAndProjecttype(String entityId, Long costCompany, Long entrycostdept, boolean isleaf) {
        // 按费用承担公司的基础资料过滤
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", costCompany);

        QFilter leaf = new QFilter("isleaf", "=", Boolean.TRUE);
        QFilter relExpItemsFilter = getRelExpItemsFilter(entityId, entrycostdept);
        // The results of and() are not reassigned here, unlike the bizitem and project-type steps
        // that keep the returned filter. The leaf condition is applied only when isleaf is true.
        relExpItemsFilter.and(baseDataFilter);
        if (isleaf) {
            relExpItemsFilter.and(leaf);
        }
        return relExpItemsFilter;
    }

    /**
     * @param bill
     * @param entry
     * @param includeSourceBillExpenseItem 是否包含源单费用项目
     * @param isleaf                       是否只取叶子节点
     * @return
     */
    private static List<Long> getAllEnableExpItemIds(DynamicObject bill, DynamicObject entry, boolean includeSourceBillExpenseItem, boolean isleaf) {
        Long costCompany = ErCommonUtils.getPk(entry.getDynamicObject("entrycostcompany"));
        Long entrycostdept = ErCommonUtils.getPk(entry.getDynamicObject("entrycostdept"));
        List<QFilter> list = getAllEnableExpItem(bill, costCompany, entrycostdept, includeSourceBillExpenseItem, isleaf);
        // Runs the combined filter against er_expenseitemedit and returns only the IDs.
        return QueryServiceHelper.query("er_expenseitemedit", "id", list.toArray(new QFilter[]{})).stream().map(e -> e.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 检查费用项目在指定的费用分录行是否可用
     * 按该行的费用承担公司、费用承担部门及上游单据的费用项目判断
     * @param dataModel 值数据模型
     * @param rowIndex 行
     * @param expItemId 费用项目id
     * @return
     */
    public static boolean checkExpenseItem(IDataModel dataModel, int rowIndex, Long expItemId) {
        DynamicObject bill = dataModel.getDataEntity(true);
        DynamicObjectCollection expenseentryentity = bill.getDynamicObjectCollection("expenseentryentity");
        // A row index past the end returns true without checking the item.
        if(expenseentryentity.size() <= rowIndex){
            // 指定行不对时，默认通过校验
            return true;
        }
        DynamicObject entry = expenseentryentity.get(rowIndex);
        final DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
        // Rows lacking either cost property are treated as valid.
        if(properties.containsKey("entrycostcompany") && properties.containsKey("entrycostdept")){
            Long costCompany = ErCommonUtils.getPk(entry.getDynamicObject("entrycostcompany"));
            Long entrycostdept = ErCommonUtils.getPk(entry.getDynamicObject("entrycostdept"));
            // Always requires leaf items and skips the bizitem and project-type narrowing that
            // getAllEnableExpItem applies.
            QFilter qFilter = getExpItemFiltersExcludeBizitemAndProjecttype(bill.getDynamicObjectType().getName(), costCompany, entrycostdept, true);
            List<Long> upBillExpItemId = getUpBillExpItemId(bill);
            if (!upBillExpItemId.isEmpty()) {
                qFilter = qFilter.or(new QFilter("id", "in", upBillExpItemId));
            }
            List<Long> relExpItems = QueryServiceHelper.query("er_expenseitemedit", "id", new QFilter[]{qFilter}).stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            // Loads every allowed ID and tests membership, so a null expItemId gives false.
            return relExpItems.contains(expItemId);
        }else {
            return true;
        }
    }

    /**
     * 将所有存在部门关联关系的费用项目的 haverelorg 标识置为 true
     */
    public static void updateAllHaveRelOrg() {
        // Reads every department link, with no org restriction.
        String sql = "select distinct fexpitemid from t_bd_expitemreldept where 1=1;";
        Set<Long> expItemIds = new HashSet<>(16);
        try (DataSet ds = DB.queryDataSet(ALGO, DBRoute.basedata, sql)) {
            for (Row row : ds) {
                expItemIds.add(row.getLong("fexpitemid"));
            }
        }
        // With no links there is nothing to flag, which leaves the lazy check in
        // getNotRelOrgExpItemIds firing again on the next call.
        if (expItemIds.size() == 0) {
            return;
        }
        // Splits the IDs into batches of 3000 for the "in" filter. For example, 7000 IDs become
        // batches of 3000, 3000 and 1000.
        Lists.partition(new ArrayList<>(expItemIds), 3000).forEach(ids -> {
            QFilter idsFilter = new QFilter("id", "in", ids);
            DynamicObject[] expItems = BusinessDataServiceHelper.load("er_expenseitemedit", "id,haverelorg", new QFilter[]{idsFilter});
            for (DynamicObject expItem : expItems) {
                // Only ever sets the flag to true. An item whose links were later removed keeps
                // true until changed elsewhere.
                expItem.set("haverelorg", true);
            }
            SaveServiceHelper.update(expItems);
        });
    }
}
