// Stand-in for the host platform: organisation structure service (views, superiors, subordinates, companies).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The organisation tree lives in the host; the stand-in knows no structure: no superiors, no
 * subordinates other than the orgs asked about (when they are to be included), and no company.
 */
public class OrgUnitServiceHelper {
    private static long rootOrgId = 1L;

    public static long getRootOrgId() {
        return rootOrgId;
    }

    public static void setRootOrgId(long id) {
        rootOrgId = id;
    }

    public static boolean checkOrgFunction(Object orgId, String orgFunction) {
        return false;
    }

    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        return new HashMap<>();
    }

    public static Map<String, Object> getCompanyByAdminOrg(Long orgId, boolean isBizUnit) {
        return new HashMap<>();
    }

    public static Map<Long, Map<String, Object>> getCompanyOfOrg(String viewNumber, Collection<Long> orgIds) {
        return new HashMap<>();
    }

    public static List<Long> getAllOrg(String viewType) {
        return new ArrayList<>();
    }

    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        return includeSelf && orgIds != null ? new ArrayList<>(orgIds) : new ArrayList<>();
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return includeSelf && orgIds != null ? new ArrayList<>(orgIds) : new ArrayList<>();
    }

    public static List<Long> getSubOrgLimitLevel(List<Long> orgIds, int level, boolean includeSelf) {
        return includeSelf && orgIds != null ? new ArrayList<>(orgIds) : new ArrayList<>();
    }

    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        return new ArrayList<>();
    }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, Collection<Long> orgIds) {
        return new HashMap<>();
    }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(long viewType, Collection<Long> orgIds) {
        return new HashMap<>();
    }

    public static List<Long> getSuperiorOrgs(String viewNumber, long orgId) {
        return new ArrayList<>();
    }

    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        return new HashMap<>();
    }

    public static List<Long> getAllToOrg(String fromViewNumber, String toViewNumber, Long orgId, Boolean includeSelf) {
        return new ArrayList<>();
    }

    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        return includeSelf && orgIds != null ? new ArrayList<>(orgIds) : new ArrayList<>();
    }
}
