// Stand-in for the host platform: data of integrated outside systems; none is integrated here.
package kd.bos.sysint.servicehelper;

import java.util.Map;

public class SysIntegrationServiceHelper {

    /** The internal record matching an outside system's record; null: no integration here. */
    public static Map<String, String> getInternalData(Long systemId, String entityType, String outsideId, String outsideNumber, String option) {
        return null;
    }
}
