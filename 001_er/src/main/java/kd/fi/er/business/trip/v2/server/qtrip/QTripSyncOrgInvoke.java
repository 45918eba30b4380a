/*
 * Pushes organization data through the signed push flow, first setting the order to level, parent,
 * then id.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import java.util.Map;

/**
 *推送组织数据
 */
public class QTripSyncOrgInvoke extends QtripPushCommonInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
        concurrentHashMap.put("orderby", "level,parent,id");
        return super.execute(params);
    }
}
