/*
 * Caches, for one company, each user's reimbursement-level setting in three maps keyed by user id:
 * the loaded setting record, the level name and the level number. Callers set companyId before
 * calling buildReimburseLevelMap, because its query filters on that value; the getters then serve
 * the maps without a further query. buildReimburseLevelMap takes its user ids as a parameter
 * rather than reading the userIdSet field.
 */
package kd.fi.er.business.trip.model;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 上下文对象，用于缓存信息
 */

public class ReimburseLevelContext {
    private Long companyId;
    private String companyNumber;

    private Set<Long> userIdSet;
    /**
     * 员工id与员工报销关系对象映射
     */
    private Map<Long, DynamicObject> userAndReimburseLevelObjectMap;

    /**
     * 员工id与报销标准名称映射
     */
    private Map<Long, String> userAndReimburseLevelNameMap;

    /**
     * 员工id与报销标准编号映射
     */
    private Map<Long, String> userAndReimburseLevelNumberMap;

    public Long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }


    public String getCompanyNumber() {
        return companyNumber;
    }

    public void setCompanyNumber(String companyNumber) {
        this.companyNumber = companyNumber;
    }

    public Map<Long, DynamicObject> getUserAndReimburseLevelObjectMap() {
        return userAndReimburseLevelObjectMap;
    }

    public void setUserAndReimburseLevelObjectMap(Map<Long, DynamicObject> userAndReimburseLevelObjectMap) {
        this.userAndReimburseLevelObjectMap = userAndReimburseLevelObjectMap;
    }

    public Map<Long, String> getUserAndReimburseLevelNumberMap() {
        return userAndReimburseLevelNumberMap;
    }

    public void setUserAndReimburseLevelNumberMap(Map<Long, String> userAndReimburseLevelNumberMap) {
        this.userAndReimburseLevelNumberMap = userAndReimburseLevelNumberMap;
    }

    public Map<Long, String> getUserAndReimburseLevelNameMap() {
        return userAndReimburseLevelNameMap;
    }

    public void setUserAndReimburseLevelNameMap(Map<Long, String> userAndReimburseLevelNameMap) {
        this.userAndReimburseLevelNameMap = userAndReimburseLevelNameMap;
    }

    public Set<Long> getUserIdSet() {
        return userIdSet;
    }

    public void setUserIdSet(Set<Long> userIdSet) {
        this.userIdSet = userIdSet;
    }

    /**
     * 根据用户集合查询员工报销关系表信息
     * @param userIdSet 用户id集合
     */
    public void buildReimburseLevelMap(Set<Long> userIdSet) {
        //通过用户id集合查询员工报销标准表
        QFilter filter = new QFilter("user", "in", userIdSet);
        // Reads companyId at this point, so it must be set before the call.
        filter.and(new QFilter("company", "=", companyId));
        // Each value is one er_reimbursesetting_rel record, loaded with only its reimburselevel
        // and user properties.
        Map<Object, DynamicObject> userReimburseMap = BusinessDataServiceHelper.loadFromCache("er_reimbursesetting_rel", "reimburselevel,user", new QFilter[]{filter});
        //报销标准名称
        Map<Long, String> userAndReimburseNameMap = new HashMap<>(16);
        //报销标准对象
        Map<Long, DynamicObject> userAndReimburseObjectMap = new HashMap<>(16);

        Map<Long, String> userAndReimburseNumberMap = new HashMap<>(16);

        // If a user matches more than one record, putIfAbsent keeps the first one the iteration
        // reaches, and it does so for all three maps from the same record. The winner depends on
        // the returned map's iteration order, which this method does not fix.
        userReimburseMap.forEach((key, value) -> {
            // Takes the primary key of the referenced user, which becomes the key in all three
            // maps.
            Long userId = ErCommonUtils.getPk(value.get("user"));
            userAndReimburseNameMap.putIfAbsent(userId, value.getString("reimburselevel.name"));
            userAndReimburseObjectMap.putIfAbsent(userId, value);
            userAndReimburseNumberMap.putIfAbsent(userId, value.getString("reimburselevel.number"));
        });
        // The three maps are replaced together rather than merged, so a second call drops users
        // loaded by an earlier call. Users with no matching record are absent, and a get on them
        // returns null.
        this.userAndReimburseLevelNameMap = userAndReimburseNameMap;
        this.userAndReimburseLevelNumberMap = userAndReimburseNumberMap;
        this.userAndReimburseLevelObjectMap = userAndReimburseObjectMap;
    }

}
