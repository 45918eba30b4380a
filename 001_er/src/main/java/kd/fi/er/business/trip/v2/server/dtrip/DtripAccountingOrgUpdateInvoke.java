/*
 * Pushes accounting-organisation changes; execute only delegates to DtripPushCommonInvoke.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import java.util.Map;

/**
 * 推自助平台核算单位修改
 */
public class DtripAccountingOrgUpdateInvoke extends DtripPushCommonInvoke{

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

}
