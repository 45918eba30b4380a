/*
 * Answers trial-licence questions for users, functions and departments with fixed results and no
 * lookups. The one-argument overload returns an empty map, while the overload given a function
 * list returns one false entry per name. The single-function check is always false and the
 * department check is always TRUE.
 */
package kd.fi.er.business.servicehelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * 试用组织的功能许可：试用期内的功能是否可用。
 * 没有可用的许可来源，因此不放行任何功能：功能一律不可用，部门一律按试用控制。
 */
public class TrialOrgServiceHelper {

    /**
     * 用户可用的功能（功能标识 -> 是否可用）；没有已知可用的功能，为空
     */
    public static Map<String, Boolean> functionPermissionToUseNew(Long userId, boolean refresh) {
        return new HashMap<>(0);
    }

    /**
     * 所列功能对用户是否可用，每个功能都为false
     */
    public static Map<String, Boolean> functionPermissionToUseNew(Long userId, Collection<String> functions, boolean refresh) {
        // The map is sized from the input; a null collection gives an empty map instead of an
        // exception.
        Map<String, Boolean> result = new HashMap<>(functions == null ? 0 : functions.size());
        if (functions != null) {
            for (String function : functions) {
                // Duplicate names in the input collapse to a single key, still mapped to false.
                result.put(function, Boolean.FALSE);
            }
        }
        return result;
    }

    /**
     * 用户所在组织是否有该功能
     */
    public static boolean isHaveFunction(Long userId, String function) {
        return false;
    }

    /**
     * 部门使用该单据是否受试用控制
     */
    public static Boolean getTrialControl(String entityNumber, Long deptId) {
        return Boolean.TRUE;
    }
}
