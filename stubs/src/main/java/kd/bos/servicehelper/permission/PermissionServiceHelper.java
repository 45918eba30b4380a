// Stand-in for the host platform: permission service. The current user holds what the runner granted (the orgs where it
// holds permission items, the entities it may view), nothing otherwise; a user is an administrator only when the store
// holds a "perm_adminuser" row for it ({"user": id, "admintype": type}).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static boolean allOrgs;
    private static List<Long> orgs = new ArrayList<>();
    private static List<String> viewable = new ArrayList<>();

    /** Grants the current user permission items in all orgs or in the given ones, and view permission on the entities. */
    public static synchronized void grant(boolean allOrgPerm, List<Long> permOrgs, List<String> viewEntities) {
        allOrgs = allOrgPerm;
        orgs = new ArrayList<>(permOrgs);
        viewable = new ArrayList<>(viewEntities);
    }

    private static synchronized HasPermOrgResult permOrgs(long userId) {
        boolean current = userId == kd.bos.context.RequestContext.get().getCurrUserId();
        return new HasPermOrgResult(current && allOrgs, current ? new ArrayList<>(orgs) : new ArrayList<>());
    }

    /** An administrator of any kind. */
    public static boolean isAdminUser(long userId) {
        return isAdminUser(userId, null);
    }

    /** An administrator of the given kind ("10": the super administrator). */
    public static boolean isAdminUser(long userId, String adminType) {
        for (kd.bos.dataentity.entity.DynamicObject admin : kd.bos.orm.datastore.MemoryStore.find("perm_adminuser")) {
            if (admin.getLong("user") == userId && (adminType == null || adminType.equals(admin.getString("admintype")))) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        return false;
    }

    public static synchronized boolean hasViewPermission(long userId, String appId, String entityNum) {
        return userId == kd.bos.context.RequestContext.get().getCurrUserId() && viewable.contains(entityNum);
    }

    /** 1 means permitted; 0 is returned by the stand-in. */
    public static int checkPermission(long userId, String dimType, long dimId, String appId, String entityNum, String permItemId) {
        return 0;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        return permOrgs(userId);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewNumber, String appId, String entityNum, String permItemId) {
        return permOrgs(userId);
    }

    public static List<Long> getAllPermissionOrgs(long userId, String entityNum, String permItemId) {
        return permOrgs(userId).getHasPermOrgs();
    }

    /**
     * Upgrade of permission data: whoever holds the old item on the old entity gets the new item on the new entity.
     * Each row is {old entity, old item, new entity, new item, Long[] three-role strategy entries}; the stand-in keeps
     * each row in the store as entity "perm_itemauthupgrade".
     */
    public static void appendPermItemAuthUpgrade(List<Object[]> oldEntPerItem2NewEntPerItems, String appId) {
        for (Object[] row : oldEntPerItem2NewEntPerItems) {
            kd.bos.dataentity.entity.DynamicObject o = kd.bos.orm.datastore.MemoryStore.newEntity("perm_itemauthupgrade");
            o.set("entitynum", row[0]);
            o.set("permitem", row[1]);
            o.set("newentitynum", row[2]);
            o.set("newpermitem", row[3]);
            o.set("strategyentries", row.length > 4 && row[4] instanceof Object[] ? java.util.Arrays.toString((Object[]) row[4]) : null);
            o.set("appid", appId);
            kd.bos.orm.datastore.MemoryStore.save(o);
        }
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String viewNumber, String appId, String entityNum, String permItemId, Boolean includeSub) {
        return permOrgs(userId);
    }
}
