/*
 * Queries trip standards and narrows them in memory to those that apply to a detail entry.
 * Implementers supply the database query and the matching step. The default methods resolve a
 * user's reimbursement level through per-action ActionLocalCache lookups, and they filter by
 * dimension, effective date and reimbursement level. The filters remove entries from the caller's
 * collection in place, so it must be modifiable and is changed for the caller.
 */
package kd.fi.er.business.tripstd.v2;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.amount.control.feestandard.FeeStandardHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.tripstd.v2.util.DetailEntryDynamicObjectWrapper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.curator.shaded.com.google.common.collect.Lists;

public interface ITripStandQuery {
    /**
     * 查询数据库的标准
     */
    Collection<DynamicObject> getTripStandsInDB(Long userId, Long companyId, Long orgId, Long travelId);

    /**
     * 标准享用匹配
     */
    DynamicObject matchDimensionsInMemory(DetailEntryDynamicObjectWrapper entry, Long companyId, Collection<DynamicObject> tripstands,
                                          Set<String> setEntryPks, Date effectiveDate,
                                          Long travelId);

    /**
     * Resolves the user's reimbursement level once per action and key; for userId 12 and companyId
     * 34 the cache key is "u12+c34". The organisation matched against the settings comes from
     * getTripStdOrg4ReimburseLevel, not directly from companyId.
     */
    default DynamicObject queryReimburseLevel(Long userId, Long companyId) {
        String cacheKey = String.format("u%s+c%s", userId, companyId);
        return ActionLocalCache.get().get("USER_REIMBURSELEVEL", cacheKey, () -> {
            Long orgId = getTripStdOrg4ReimburseLevel(userId, companyId);
            QFilter q1 = QFilter.of("id=? and auditstatus='C' and enable ='1'", new Object[]{userId});
            QFilter q2 = QFilter.of("user=? and company =?", new Object[]{userId, orgId});
            try (DataSet userDs = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId1", "er_reimbursesetting", "id",
                    new QFilter[]{q1}, "id");
                 DataSet relDs = QueryServiceHelper.queryDataSet("getReimburseLevelByUserId2", "er_reimbursesetting_rel",
                         "user,reimburselevel", new QFilter[]{q2}, "user")
            ) {

                // The inner join keeps only settings of an audited (status C), enabled user that
                // also have a relation row for the resolved organisation; only the first row's
                // level is used.
                try (DataSet finish = userDs.join(relDs).on("id", "user").
                        select(new String[]{"reimburselevel"}).finish()) {
                    if (finish.hasNext()) {
                        Object entrylevel = finish.next().get("reimburselevel");
                        if (entrylevel != null) {
                            return BusinessDataServiceHelper.loadSingleFromCache(entrylevel, "er_reimburselevel");
                        }
                    }
                }


            }
            // Reached when no setting row exists or its level is null, so the fixed record loaded
            // here becomes the result.
            QFilter[] filters = {new QFilter("id", "=", 587648782179519488L)};
            return BusinessDataServiceHelper.loadSingle("er_reimburselevel",
                    "masterid,name,number", filters);
        });
    }

    /**
     * Keeps companyId only when tripstdorgtype holds a value other than "0" or "1" and the user
     * holds a post in that company. Otherwise it switches to the company owning the user's org,
     * caches it per dept and turns a null result into 0.
     */
    default Long getTripStdOrg4ReimburseLevel(Long userId, Long companyId) {
        Object tripStdOrgType = ErCommonUtils.getEMParameter(companyId, "tripstdorgtype");
        if (tripStdOrgType == null
                || "1".equals(tripStdOrgType)
                || "0".equals(tripStdOrgType)
                || !takeOfficeImCompany(userId, companyId)) {
            Object dept = CommonServiceHelper.getUserMap(userId, null, true).get("org");
            Long deptId = ErCommonUtils.getPk(dept);
            companyId = ActionLocalCache.get().get("ORG_COMPANYS", deptId,
                    () -> (Long) OrgUnitServiceHelper.getCompanyfromOrg(deptId).get("id"));
            companyId = companyId == null ? 0L:companyId;
        }
        return companyId;
    }

    /**
     * Checks whether companyId is among the companies of the departments in the user's entryentity
     * posts. The set is built once per action per user, and an unknown user gives an empty set and
     * so false.
     */
    default boolean takeOfficeImCompany(Long userId, Long companyId) {
        Set<Long> companyIds = ActionLocalCache.get().get("USER_COMPANYS", userId, () -> {
            DynamicObject user = null;
            user = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
                    "entryentity.dpt", new QFilter[]{QFilter.of("id=?", new Object[]{userId})});
            if (user == null) {
                return new HashSet<>();
            }

            List<Long> orgs = user.getDynamicObjectCollection("entryentity").stream().
                    map(v -> v.getLong("dpt.id")).collect(Collectors.toList());
            return getCompanys(orgs);
        });
        companyIds = companyIds == null ? new HashSet<>() : companyIds;
        return companyIds.contains(companyId);

    }

    /**
     * Maps each org to its owning company. Orgs with no company map are skipped, a map without an
     * id adds 0, and duplicates collapse in the set.
     */
    default Set<Long> getCompanys(List<Long> orgs) {
        Set<Long> companys = new HashSet<>(orgs.size());

        orgs.forEach(org -> {
            Long companyId = null;
            Map<String, Object> companyByOrg = OrgUnitServiceHelper
                    .getCompanyfromOrg(org);
            if (companyByOrg != null) {
                companyId = ((Long) companyByOrg.getOrDefault("id", 0L));
                companys.add(companyId);
            }
        });
        return companys;

    }

    /**
     * Removes each standard that has a property named in dimensions whose value does not match the
     * entry's value for that name. Names the standard's type lacks are ignored, and an empty
     * dimension set leaves the collection untouched.
     */
    default void filterByDimension(Collection<DynamicObject> tripStands, Set<String> dimensions, DetailEntryDynamicObjectWrapper entry) {
        if (dimensions.isEmpty()) {
            return;
        }
        Iterator<DynamicObject> iterator = tripStands.iterator();
        while (iterator.hasNext()) {
            DynamicObject tripStandInfo = iterator.next();
            for (String propName : dimensions) {
                if (tripStandInfo.getDynamicObjectType().getProperty(propName) != null
                        && !equals2(tripStandInfo.get(propName), entry.getValueSafe(propName))) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Matches through FeeStandardHelper.equals. When that fails and value1 is a multi-select
     * collection, any element whose fbasedataid matches value2 counts as equal, so a standard
     * listing several values matches an entry holding one of them.
     */
    default boolean equals2(Object value1, Object value2) {
        boolean equals = FeeStandardHelper.equals(value1, value2);
        if (!equals && value1 instanceof DynamicObjectCollection) {
            DynamicObjectCollection multiBasedata = (DynamicObjectCollection) value1;
            if (!multiBasedata.isEmpty()) {
                for (DynamicObject basedata : multiBasedata) {
                    if (FeeStandardHelper.equals(basedata.get("fbasedataid"), value2)) {
                        return true;
                    }
                }
            }
        }
        return equals;
    }

    /**
     * 日期匹配
     */
    default void filterByDate(Collection<DynamicObject> tripStands, String propName, Date effectivedate) {
        // Standards whose type lacks propName are kept. Otherwise a standard survives only if both
        // dates exist and its date is on or before effectivedate, so a null effectivedate removes
        // every standard that has the property.
        Iterator<DynamicObject> iterator = tripStands.iterator();
        while (iterator.hasNext()) {
            DynamicObject tripStandInfo = iterator.next();
            if ((tripStandInfo.getDynamicObjectType().getProperty(propName) != null)) {
                Date date = tripStandInfo.getDate(propName);
                if (effectivedate != null && date != null && !date.after(effectivedate)) {
                    continue;
                } else {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 报销标准
     */
    default Collection<DynamicObject> filterByReimburseLevl(Collection<DynamicObject> tripStands, String propName, Object value, Long travelId) {
        // A standard is removed only when it has propName, its value fails equals2 against value,
        // and the traveller is not in its includeperson list, so listed persons keep a standard
        // outside their level. Returns the same collection after filtering.
        Iterator<DynamicObject> iterator = tripStands.iterator();
        while (iterator.hasNext()) {
            DynamicObject tripStandInfo = iterator.next();
            if (tripStandInfo.getDynamicObjectType().getProperty(propName) != null
                    && !equals2(tripStandInfo.get(propName), value)
                    && !includePerson(travelId, tripStandInfo)) {
                iterator.remove();
            }
        }
        return tripStands;
    }

    /**
     * Returns true as soon as any includeperson row references travelId by primary key; rows with
     * an empty reference are skipped.
     */
    default boolean includePerson(Long travelId, DynamicObject tripStandInfo) {
        DynamicObjectCollection objectCollection = tripStandInfo.getDynamicObjectCollection("includeperson");
        List<Long> travles = Lists.newArrayListWithExpectedSize(objectCollection.size());
        for (int i = 0; i < objectCollection.size(); i++) {
            DynamicObject fbasedataid = objectCollection.get(i).getDynamicObject("fbasedataid");
            if (fbasedataid != null && fbasedataid.getPkValue().equals(travelId)) {
                return true;
            }
        }
        return false;
    }
}
