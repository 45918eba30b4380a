/*
 * Runs the inherited push flow after setting the order key to "level,parent,id".
 */
package kd.fi.er.business.trip.v2.server.mttrip;

import java.util.Map;

public class MTTripSyncOrgInvoke extends MTtripPushCommonInvoke {
    @Override
    public Object execute(Map<String, Object> params) {
        concurrentHashMap.put("orderby", "level,parent,id");
        return super.execute(params);
    }
}
