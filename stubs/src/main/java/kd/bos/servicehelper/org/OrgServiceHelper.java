// Stand-in for the host platform: organisation queries (same knowledge as OrgUnitServiceHelper).
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgServiceHelper {
    /**
     * The organisation that an org is entrusted to (org delegation of the host); the stand-in keeps no
     * delegation, so there is none (0).
     */
    public static Long getToOrg(String fromOrgType, String toOrgType, Long fromOrgId, Long billTypeId) {
        return 0L;
    }

    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber, orgIds, includeSelf);
    }
}
