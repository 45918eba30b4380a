// Stand-in for the host platform: organisation queries (same knowledge as OrgUnitServiceHelper).
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgServiceHelper {
    public static List<Long> getAllSubordinateOrgs(String viewNumber, List<Long> orgIds, boolean includeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(viewNumber, orgIds, includeSelf);
    }
}
