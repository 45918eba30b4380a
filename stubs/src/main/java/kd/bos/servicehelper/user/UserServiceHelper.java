// Stand-in for the host platform: user service.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** Users of the orgs: the stand-in knows no membership. */
    public static Set<Long> getAllUsersOfOrg(int orgType, List<Long> orgIds, boolean includeSub, boolean onlyEnabled) {
        return new HashSet<>();
    }

    public static Map<Long, String> getUserAvatarPath(Collection<Long> userIds, boolean includeDefault) {
        return new HashMap<>();
    }

    public static List<Long> getMangedOrgsOfUser(long userId) {
        return new ArrayList<>();
    }

    public static long getUserMainOrgId(long userId) {
        return RequestContext.get().getOrgId();
    }

    /** id, number, name, phone and email of the stored user (bos_user), empty when unknown. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        if (user != null) {
            info.put("id", user.getPkValue());
            info.put("number", user.get("number"));
            info.put("name", user.get("name"));
            info.put("phone", user.get("phone"));
            info.put("email", user.get("email"));
        }
        return info;
    }

    /**
     * Info of each stored user (bos_user) of the ids: id (as text, the host's form here), number, name, phone,
     * email and type; unknown ids are left out.
     */
    public static List<Map<String, Object>> getUserInfoByID(List<Long> userIds) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (userIds == null) {
            return result;
        }
        for (Long userId : userIds) {
            DynamicObject user = userId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
            if (user == null) {
                continue;
            }
            Map<String, Object> info = new HashMap<>();
            info.put("id", String.valueOf(user.getPkValue()));
            info.put("number", user.get("number"));
            info.put("name", user.get("name"));
            info.put("phone", user.get("phone"));
            info.put("email", user.get("email"));
            info.put("type", user.get("type"));
            result.add(info);
        }
        return result;
    }

    /** Stored users (bos_user) whose name is one of the given, meeting the filter. */
    public static List<DynamicObject> getUserByNames(Collection<String> names, QFilter filter) {
        List<DynamicObject> result = new ArrayList<>();
        if (names == null || names.isEmpty()) {
            return result;
        }
        QFilter byName = new QFilter("name", "in", new ArrayList<>(names));
        if (filter != null) {
            byName.and(filter);
        }
        for (DynamicObject o : BusinessDataServiceHelper.load("bos_user", "id,number,name", new QFilter[]{byName})) {
            result.add(o);
        }
        return result;
    }
}
