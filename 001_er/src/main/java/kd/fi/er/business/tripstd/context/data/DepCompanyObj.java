/*
 * Caches, per org id, the map of attributes of the company that org belongs to, as returned by
 * OrgUnitServiceHelper.getCompanyOfOrg for org view "01". initialMapByOrgs replaces the whole
 * cache, so getComByOrgs and containsDepCom see only the orgs passed to the latest call.
 */
package kd.fi.er.business.tripstd.context.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class DepCompanyObj {
    private static final Log logger = LogFactory.getLog(DepCompanyObj.class);

    Map<Long, Map<String, Object>> orgByPattern;

    public DepCompanyObj() {
        this.orgByPattern = new HashMap<>();
    }

    @SdkDeprecated
    public void initialMapByOrgs(Set<Long> orgs) {
        String orgViewNumber="01";
        // A null org set is turned into an empty set before the lookup.
        Set<Long> orgsCol = orgs == null ? new HashSet<>() : orgs;
        Map<Long, Map<String, Object>> orgByPatternBuild = OrgUnitServiceHelper.getCompanyOfOrg(orgViewNumber,orgsCol);
        OrgUnitServiceHelper.getCompanyOfOrg("01", orgs);
        // A null result is stored as an empty map, so later get and containsKey calls work without
        // a null check.
        this.orgByPattern = orgByPatternBuild == null ? new HashMap<>(0) : orgByPatternBuild;
    }

    @SdkDeprecated
    public Map<String, Object> getComByOrgs(Long dept){
        Map<String, Object> orgMap = this.orgByPattern.get(dept);
        // A department missing from the cache yields an empty map, never null; use containsDepCom
        // to tell a missing entry from an empty one.
        return orgMap==null?new HashMap<>(0):orgMap;
    }

    public boolean containsDepCom(Long dept) {
        return this.orgByPattern.containsKey(dept);
    }

    @SdkDeprecated
    public Map<Long, Map<String, Object>> getOrgByPattern() {
        return orgByPattern;
    }

    public void setOrgByPattern(Map<Long, Map<String, Object>> orgByPattern) {
        this.orgByPattern = orgByPattern;
    }
}
