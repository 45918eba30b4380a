/*
 * Answers organization questions: it climbs from an org to a company ancestor, walks down to
 * collect non-company sub-orgs, and checks single facts such as company type, the accounting flag
 * and the tree node. An org counts as a company when its pattern's patterntype is in a fixed set,
 * and as non-company when that type is 3. Reads go through BusinessDataServiceHelper cache
 * loaders.
 */
package kd.fi.er.business.servicehelper;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 基础组织服务类
 */
public class OrgServiceHelper {

    /**
     * Pattern type codes that isCompany treats as company. They are filled once in the static
     * block and only read afterwards.
     */
    private static final Set<String> companyPatterns = new HashSet<>(2);

    static {
        companyPatterns.add("1");
        companyPatterns.add("2");
    }

    /**
     * 根据基础资料组织ID向上循环查找所在的公司节点
     *
     * @param orgId 基础资料组织ID
     * @return 公司对象
     */
    public static DynamicObject getCompanyBy(long orgId) {
        // The org itself is checked first, so a company id returns its own object without querying
        // superiors.
        DynamicObject orgDO = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org");
        if (isCompany(orgDO)) {
           return orgDO;
        }

        // 查询该组织的上级组织
        List<Long> allSuperiorIds = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgId);
        // No superiors in tree 01 means no company can be found, so null is returned.
        if (allSuperiorIds == null || allSuperiorIds.isEmpty()) {
            return null;
        }

        // 从列表末尾逐个向前查找公司节点
        Map<Object, DynamicObject> allSuperOrgDOs = BusinessDataServiceHelper.loadFromCache(allSuperiorIds.toArray(new Long[allSuperiorIds.size()]), "bos_org");
        // All superiors are fetched in one cached batch keyed by id. The first company met while
        // walking backwards is returned, and null if none is a company.
        for (int i = allSuperiorIds.size() - 1; i >= 0; i--) {
            DynamicObject superOrgDO = allSuperOrgDOs.get(allSuperiorIds.get(i));
            if (isCompany(superOrgDO)) {
                return superOrgDO;
            }
        }
        return null;
    }

    /**
     * 判断基础资料组织对象是否为公司
     *
     * @param orgDO 组织对象
     * @return 返回true则为公司；否则非公司
     */
    public static boolean isCompany(DynamicObject orgDO) {
        // Only the patterntype of the org's pattern decides the result.
        DynamicObject patternDO = orgDO.getDynamicObject("orgpattern");
        String patternType = patternDO.getString("patterntype");
        return companyPatterns.contains(patternType);
    }

    /**
     * 获取指定组织的所有下级组织（不包括公司节点）（包括部门）
     * @param orgId 基础资料组织id
     * @return 下级组织id列表
     */
    @SdkDeprecated
    public static List<Long> getAllSubOrgWithoutCompany(Long orgId) {
        // Resolves the non-company pattern ids once and passes them down, so the recursion does
        // not reload them at each level.
        List<Long> notCompanyOrgPattern = getNotCompanyOrgPattern();
        return getAllSubOrgWithoutCompany(orgId, notCompanyOrgPattern);
    }

    /**
     * Depth-first and pre-order: each direct child is followed by all its descendants before the
     * next child. Company children are filtered out at every level, so nothing below a company is
     * visited. Example: root R with department D over team T, plus company C over department E,
     * yields [D, T].
     */
    private static List<Long> getAllSubOrgWithoutCompany(Long rootOrgId, List<Long> notCompanyOrgPattern) {
        // 直接下级
        List<Long> levelNoCompanySubOrg = getLevel1SubOrgWithoutCompany(rootOrgId, notCompanyOrgPattern);
        List<Long> list = new LinkedList<>();
        for (Long org : levelNoCompanySubOrg) {
            // 当前组织
            list.add(org);
            // 从org开始向下递归所有下级
            list.addAll(getAllSubOrgWithoutCompany(org, notCompanyOrgPattern));
        }
        return list;
    }

    // 根据组织id获取组织下的所有直接下级,不含公司
    private static List<Long> getLevel1SubOrgWithoutCompany(Long orgId, List<Long> notCompanyOrgPattern) {
        // 获取组织树唯一的启用节点
        QFilter viewFilter = new QFilter("view.isdefault", "=", Boolean.TRUE);
        viewFilter.and(new QFilter("view.treetype", "=", "01"));
        // 获取组织的直接下级
        QFilter parentQFilter = QFilter.of("parent.id=?", new Object[]{orgId});
        // Structure rows in the default view of tree type 01 whose parent is orgId. Each row's org
        // field gives one child.
        Map<Object, DynamicObject> orgStructureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "id, org", new QFilter[]{viewFilter, parentQFilter});
        if (orgStructureMap.isEmpty()) {
            return Collections.emptyList();
        }
        // 获取到直接下级中的非公司组织
        List<Long> orgIds = orgStructureMap.values().stream().map(entity -> entity.getDynamicObject("org")).filter(orgDO -> orgDO != null).map(orgDO -> (Long) orgDO.getPkValue()).collect(Collectors.toList());
        // The second query keeps only children whose pattern id is in notCompanyOrgPattern, which
        // drops company children.
        QFilter orgIdQFilter = new QFilter("id", QCP.in, orgIds);
        QFilter orgPatternQFilter = new QFilter("orgpattern.id", QCP.in, notCompanyOrgPattern);
        Map<Object, DynamicObject> orgDOs = BusinessDataServiceHelper.loadFromCache("bos_org", "id", new QFilter[]{orgIdQFilter, orgPatternQFilter});
        if (orgDOs.isEmpty()) {
            return Collections.emptyList();
        }
        return orgDOs.values().stream().map(entity -> (Long) entity.getPkValue()).collect(Collectors.toList());
    }


    /**
     * 获得所有非公司的组织类型
     *
     * @return 所有非公司组织类型
     */
    // 取组织类型编码为3的组织类型
    public static List<Long> getNotCompanyOrgPattern() {
        // Every pattern whose patterntype is 3 counts as non-company. No match gives an empty
        // list.
        Map<Object, DynamicObject> patternMap = BusinessDataServiceHelper.loadFromCache("bos_org_pattern", "id",
                new QFilter[] {QFilter.of("patterntype=?", new Object[] {"3"})});
        if (patternMap.isEmpty())
            return Collections.emptyList();
        return patternMap.values().stream()
                .map(entity -> (Long) entity.getPkValue()).collect(Collectors.toList());
    }

    /**
     * 根据组织id获取组织树节点
     *
     * @param orgId  组织id
     * @param viewId 组织树视图id
     * @return 组织树节点
     */
    public static DynamicObject getBosOrgStructureDO(Long orgId,Long viewId){
        // A node matches only when it is enabled, not frozen, has status C, and belongs to the
        // given org and view.
        QFilter qFilter = QFilter.of("enable = '1' and isfreeze = ? and status = 'C' and org.id = ? and view.id = ?",
                new Object[] {Boolean.FALSE, orgId,viewId});
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", new QFilter[] { qFilter });
    }

    public static boolean isAccountingOrg(String orgNumber) {
        // True only when an org with this number has fisaccounting set to 1. Only the id is
        // loaded, because just its existence matters.
        QFilter qFilter = new QFilter("number", QCP.equals, orgNumber).and("fisaccounting", QCP.equals, "1");
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id", new QFilter[]{qFilter});
        if(!Objects.isNull(org)) {
            return true;
        }
        return false;
    }

    /**
     * 获取指定组织的所有下级,加上他本身
     * @param companyIds 基础资料组织id
     * @param includeCur 是否加上当前 true=加上当前
     * @return 下级组织id列表
     */
    public static List<Long> getAllSubOrgWithoutCompany(List<Long> companyIds,Boolean includeCur) {

       List<Long> subOrgs = Lists.newArrayList();
        // Subordinates come from OrgUnitServiceHelper for view 1 with the given ids and the false
        // flag. Only orgs whose patterntype is 3 are then kept.
        List<Long> allSubIds = OrgUnitServiceHelper.getAllSubordinateOrgs(1L,companyIds,false);
        QFilter orgIdQFilter = new QFilter("id", QCP.in, allSubIds);
        QFilter orgPatternQFilter = new QFilter("orgpattern.patterntype", QCP.equals,"3");
        Map<Object, DynamicObject> orgDOs = BusinessDataServiceHelper.loadFromCache("bos_org", "id", new QFilter[]{orgIdQFilter, orgPatternQFilter});

        subOrgs.addAll(orgDOs.values().stream().map(entity -> (Long) entity.getPkValue()).collect(Collectors.toList()));

        // With includeCur, the given ids are appended after the sub-orgs without any check of
        // their pattern type.
        if (includeCur){
            subOrgs.addAll(companyIds);
        }

        return subOrgs;
    }


}
