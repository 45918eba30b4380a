/*
 * Caches bos_user records by user id. Each record carries only basic contact fields and the entry
 * rows holding position, department and part-time flag. initialMapByUser adds or overwrites
 * entries for the given ids. getUserObjByUserId returns null for a user that was not loaded, so
 * containsUser tells whether a lookup will hit.
 */
package kd.fi.er.business.tripstd.context.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class UserDynamicObj {
    private static final Log logger = LogFactory.getLog(UserDynamicObj.class);

    Map<Long, DynamicObject> userObjMap;

    public UserDynamicObj() {
        this.userObjMap = new HashMap<>();
    }
    @SdkDeprecated
    public void initialMapByUser(Set<Long> userIds) {
        //所有人员的ID
        QFilter qFilter = new QFilter("id", "in", userIds);
        QFilter[] qFilters = new QFilter[]{qFilter};

        // Fields left out of this list are not loaded, so readers of these records can rely only
        // on id, name, number, email, phone and the entry id, position, dpt and ispartjob.
        String selectFields = "id," +
                "name," +
                "number," +
                "email," +
                "phone," +
                "entryentity.id," +
                "entryentity.position," +
                "entryentity.dpt," +
                "entryentity.ispartjob";
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_user", selectFields, qFilters);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject user : dynamicObjects) {
                // A user loaded again replaces the earlier record under the same id.
                this.userObjMap.put(user.getLong("id"), user);
            }
        }
    }
    @SdkDeprecated
    public DynamicObject getUserObjByUserId(Long userId){
        return this.userObjMap.get(userId);
    }
    public boolean containsUser(Long userId) {
        return this.userObjMap.containsKey(userId);

    }
    @SdkDeprecated
    public Map<Long, DynamicObject> getUserObjMap() {
        return userObjMap;
    }

}
