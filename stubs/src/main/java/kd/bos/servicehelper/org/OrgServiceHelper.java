// Stand-in for the host platform: organisation queries (same knowledge as OrgUnitServiceHelper).
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgServiceHelper {
    /**
     * The organisation that an org's bills belong to (org delegation of the host); the stand-in keeps no delegation
     * of its own, so it is the org's company up its parents (0 when none).
     */
    public static Long getToOrg(String fromOrgType, String toOrgType, Long fromOrgId, Long billTypeId) {
        Object company = OrgUnitServiceHelper.getCompanyfromOrg(fromOrgId).get("id");
        return company == null ? 0L : (Long) company;
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber, orgIds, includeSelf);
    }
}
