/*
 * Loads er_include_employee records and indexes them first by their source bill type,
 * accommodation or vehicle standard, then by each user named in the record's entry rows. The two
 * initial methods differ only in the bill type they filter on and in how a row without a user is
 * keyed. Both add to the existing map instead of replacing it, so loading the same users twice
 * appends the same records twice. getInCludeEmployeesByStand then reads one standard's user map.
 */
package kd.fi.er.business.tripstd.context.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class IncludeEmployeeObj {

    private static final Log logger = LogFactory.getLog(IncludeEmployeeObj.class);

    //Map<STD,Map<USER,List<OBJ>>>
    Map<String,Map<Long, List<DynamicObject>>> includeEmployeeObjMap;

    public IncludeEmployeeObj() {
        this.includeEmployeeObjMap = new HashMap<>();
    }

    /**
     * 住宿标准缓存数据
     *
     * @param users
     */
    @SdkDeprecated
    public void initialAccIncludeEmployeeObj(Set<Long> users) {

        // A null user set becomes an empty in filter instead of dropping the user condition.
        QFilter userFilter = new QFilter("entryentity.user", "in", users == null ? new HashSet<>(0) : users);
        QFilter sourcebilltypeFilter = new QFilter("sourcebilltype", "=", "er_tripstand_accmodation");
        userFilter = userFilter.and(sourcebilltypeFilter);

        // Only entryentity.user and tripstandard are loaded, so consumers of these records can
        // read just those fields.
        DynamicObject[] inCludeEmployees = BusinessDataServiceHelper.load("er_include_employee", "entryentity.user,tripstandard", new QFilter[]{userFilter});

        //人员包含信息
        if (inCludeEmployees != null && inCludeEmployees.length > 0) {
            // The map for this standard is created only when at least one record was found.
            Map<Long, List<DynamicObject>> accIncludeMap = this.includeEmployeeObjMap.computeIfAbsent("er_tripstand_accmodation", k -> new HashMap<>(0));
            for (DynamicObject inCludeEmployee : inCludeEmployees) {
                DynamicObjectCollection userEntryCollection = inCludeEmployee.getDynamicObjectCollection("entryentity");
                for (DynamicObject userDynObj : userEntryCollection) {
                    Long userId = userDynObj.getLong("user.id");
                    // Example: a record whose entry rows name users 5 and 7 is appended to the
                    // lists of both 5 and 7; a user named twice in one record gets it twice.
                    List<DynamicObject> inCludeEmployeesArray = accIncludeMap.computeIfAbsent(userId, k -> new ArrayList<>(0));
                    inCludeEmployeesArray.add(inCludeEmployee);
                }
            }
        }
    }

    @SdkDeprecated
    public void initialVehicleIncludeEmployeeObj(Set<Long> users) {

        QFilter userFilter = new QFilter("entryentity.user", "in", users == null ? new HashSet<>(0) : users);
        QFilter sourcebilltypeFilter = new QFilter("sourcebilltype", "=", "er_tripstandard_vehicle");
        userFilter = userFilter.and(sourcebilltypeFilter);

        DynamicObject[] inCludeEmployees = BusinessDataServiceHelper.load("er_include_employee", "entryentity.user,tripstandard", new QFilter[]{userFilter});

        //人员包含信息
        if (inCludeEmployees != null && inCludeEmployees.length > 0) {
            Map<Long, List<DynamicObject>> accIncludeMap = this.includeEmployeeObjMap.computeIfAbsent("er_tripstandard_vehicle", k -> new HashMap<>(0));
            for (DynamicObject inCludeEmployee : inCludeEmployees) {
                DynamicObjectCollection userEntryCollection = inCludeEmployee.getDynamicObjectCollection("entryentity");
                for (DynamicObject userDynObj : userEntryCollection) {
                    // A row with no user is filed under key 0L instead of reading user.id.
                    Long userId = userDynObj.get("user")==null?0L:userDynObj.getLong("user.id");
                    List<DynamicObject> inCludeEmployeesArray = accIncludeMap.computeIfAbsent(userId, k -> new ArrayList<>(0));
                    inCludeEmployeesArray.add(inCludeEmployee);
                }
            }
        }
    }

    public Map<Long, List<DynamicObject>> getInCludeEmployeesByStand(String stand){
        // The empty default is not stored in the map, so anything written into it is lost.
        return this.includeEmployeeObjMap.getOrDefault(stand,new HashMap<>(0));
    }
}
