/*
 * Picks the department a user falls under within a company. The user's department entries are
 * split by the part-time flag and compared against the company's non-company sub-orgs plus the
 * company itself. The first full-time match wins, then the first part-time match, and otherwise
 * the company id is returned.
 */
package kd.fi.er.business.servicehelper;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.curator.shaded.com.google.common.collect.Sets;

public class ReimburseAmountServiceHelper {

    private static final Log log = LogFactory.getLog(ReimburseAmountServiceHelper.class);

    public static Long getDept(Long userPk, Long companyPk) {
        DynamicObject userDO = BusinessDataServiceHelper.loadSingleFromCache(userPk, "bos_user");

        // 用户部门信息
        Map<Boolean, List<DynamicObject>> groupByIsPartJob = new HashMap<>(2);
        groupByIsPartJob.put(true, new ArrayList<>());
        groupByIsPartJob.put(false, new ArrayList<>());
        // Each entry goes to the full-time or part-time list by ispartjob, keeping entry order.
        userDO.getDynamicObjectCollection("entryentity").forEach(entry -> {
            boolean isPartJob = entry.getBoolean("ispartjob");
            groupByIsPartJob.get(isPartJob).add(entry.getDynamicObject("dpt"));
        });
        log.info(String.format("非兼职部门是:%1$s,兼职部门是:%2$s",
            SerializationUtils.toJsonString(groupByIsPartJob.get(false)),
            SerializationUtils.toJsonString(groupByIsPartJob.get(true))));

        // 解析用户部门信息
        // 1. 优先取非兼职部门
        List<Long> allSubOrgWithoutCompany =
            OrgServiceHelper.getAllSubOrgWithoutCompany(Lists.newArrayList(companyPk), true);
        // includeCur is true, so companyPk is in the set and an entry pointing at the company
        // itself also matches. Example: a full-time department outside the company and a part-time
        // department D inside it give D.
        HashSet<Long> deptIds = Sets.newHashSet(allSubOrgWithoutCompany);
        for (DynamicObject dept : groupByIsPartJob.get(false)) {
            if (deptIds.contains(dept.getPkValue())) {
                return (Long)dept.getPkValue();
            }
        }
        // 2. 无非兼职部门时,取兼职部门
        for (DynamicObject dept : groupByIsPartJob.get(true)) {
            if (deptIds.contains(dept.getPkValue())) {
                return (Long)dept.getPkValue();
            }
        }
        // 3. 无部门节点时,取公司
        return companyPk;
    }

    /**
     * Reads the employee and company references from the bill and delegates to the id-based
     * overload.
     */
    public static Long getDept(DynamicObject dataEntity) {
        return getDept((Long) dataEntity.getDynamicObject("employee").getPkValue(),
                (Long) dataEntity.getDynamicObject("company").getPkValue());
    }

}
