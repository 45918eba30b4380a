// Stand-in for the host platform: organisation structure service (views, superiors, subordinates, companies).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.Convert;
import kd.bos.orm.datastore.MemoryStore;

/**
 * The organisation tree is read from the stored orgs ("bos_org"): each row's "parent" (an org; none at the root) and
 * its "orgpattern" (a stored "bos_org_pattern"), whose "patterntype" 1 or 2 makes the org a company. The host keeps a
 * tree per view; the stand-in has this one tree for every view. No org functions and no delegation are known.
 */
public class OrgUnitServiceHelper {
    private static final String ORG = "bos_org";

    /** The org without a parent (0 when no org is stored). */
    public static long getRootOrgId() {
        for (DynamicObject org : MemoryStore.find(ORG)) {
            if (parentOf(org.getPkValue()) == null) {
                return Convert.toLong(org.getPkValue());
            }
        }
        return 0L;
    }

    public static boolean checkOrgFunction(Object orgId, String orgFunction) {
        return false;
    }

    /** The org's company, found from the org itself up its parents: its "id", "number" and "name"; empty when none. */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Map<String, Object> company = new HashMap<>();
        for (Long id = pk(orgId); id != null; id = parentOf(id)) {
            DynamicObject org = MemoryStore.get(ORG, id);
            if (org == null) {
                break;
            }
            DynamicObject pattern = MemoryStore.get("bos_org_pattern", Convert.toLong(org.get("orgpattern")));
            String type = pattern == null ? null : pattern.getString("patterntype");
            if ("1".equals(type) || "2".equals(type)) {
                company.put("id", id);
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                break;
            }
        }
        return company;
    }

    /** The admin org's company (the stand-in keeps no separate business-unit marks). */
    public static Map<String, Object> getCompanyByAdminOrg(Long orgId, boolean isBizUnit) {
        return getCompanyfromOrg(orgId);
    }

    /** Each org whose company is found, to that company. */
    public static Map<Long, Map<String, Object>> getCompanyOfOrg(String viewNumber, Collection<Long> orgIds) {
        Map<Long, Map<String, Object>> companies = new HashMap<>();
        for (Long orgId : orgIds) {
            Map<String, Object> company = getCompanyfromOrg(orgId);
            if (!company.isEmpty()) {
                companies.put(orgId, company);
            }
        }
        return companies;
    }

    public static List<Long> getAllOrg(String viewType) {
        return new ArrayList<>();
    }

    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        return getSubOrgLimitLevel(orgIds, Integer.MAX_VALUE, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return getSubOrgLimitLevel(orgIds, Integer.MAX_VALUE, includeSelf);
    }

    /** The orgs down to the given number of levels below the given ones (level 1: their children). */
    public static List<Long> getSubOrgLimitLevel(List<Long> orgIds, int level, boolean includeSelf) {
        List<Long> found = new ArrayList<>();
        if (orgIds == null) {
            return found;
        }
        if (includeSelf) {
            found.addAll(orgIds);
        }
        List<Long> parents = new ArrayList<>(orgIds);
        for (int i = 0; i < level && !parents.isEmpty(); i++) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject org : MemoryStore.find(ORG)) {
                Long id = pk(org.getPkValue());
                if (parents.contains(parentOf(id)) && !found.contains(id)) {
                    children.add(id);
                }
            }
            found.addAll(children);
            parents = children;
        }
        return found;
    }

    /** The org's superiors from the root down to its parent. */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> superiors = new ArrayList<>();
        for (Long id = parentOf(orgId); id != null && !superiors.contains(id); id = parentOf(id)) {
            superiors.add(0, id);
        }
        return superiors;
    }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, Collection<Long> orgIds) {
        Map<Long, List<Long>> superiors = new HashMap<>();
        for (Long orgId : orgIds) {
            superiors.put(orgId, getAllSuperiorOrgs(viewNumber, orgId));
        }
        return superiors;
    }

    public static Map<Long, List<Long>> getAllSuperiorOrgs(long viewType, Collection<Long> orgIds) {
        return getAllSuperiorOrgs(String.valueOf(viewType), orgIds);
    }

    /** The org's direct superior (none at the root). */
    public static List<Long> getSuperiorOrgs(String viewNumber, long orgId) {
        List<Long> superiors = new ArrayList<>();
        Long parent = parentOf(orgId);
        if (parent != null) {
            superiors.add(parent);
        }
        return superiors;
    }

    /** Each org that has a parent, to its parent. */
    public static Map<Long, Long> getDirectSuperiorOrg(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> superiors = new HashMap<>();
        for (Long orgId : orgIds) {
            Long parent = parentOf(orgId);
            if (parent != null) {
                superiors.put(orgId, parent);
            }
        }
        return superiors;
    }

    public static List<Long> getAllToOrg(String fromViewNumber, String toViewNumber, Long orgId, Boolean includeSelf) {
        return new ArrayList<>();
    }

    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        return includeSelf && orgIds != null ? new ArrayList<>(orgIds) : new ArrayList<>();
    }

    /** The stored org's parent id; null for the root, an org not stored, or no org. */
    private static Long parentOf(Object orgId) {
        Long id = pk(orgId);
        DynamicObject org = id == null ? null : MemoryStore.get(ORG, id);
        long parent = org == null ? 0L : Convert.toLong(org.get("parent"));
        return parent == 0L ? null : parent;
    }

    private static Long pk(Object orgId) {
        Object id = orgId instanceof DynamicObject ? ((DynamicObject) orgId).getPkValue() : orgId;
        if (id instanceof Number || id instanceof String && ((String) id).matches("\\d+")) {
            return Convert.toLong(id);
        }
        return null;
    }
}
