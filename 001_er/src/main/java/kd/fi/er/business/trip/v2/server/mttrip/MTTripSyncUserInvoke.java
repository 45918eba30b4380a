/*
 * Push invoker that filters the data by grant before the inherited field mapping.
 */
package kd.fi.er.business.trip.v2.server.mttrip;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.v2.utils.SyncUserUtils;

public class MTTripSyncUserInvoke extends MTtripPushCommonInvoke {
	@Override
	public Object execute(Map<String, Object> params) {		
		return super.execute(params);
	}
    @Override
    public Object fieldmapping(Object datas) {
    	DynamicObject fieldmapping = (DynamicObject)this.params.get("fieldmap");
    	DynamicObject server = fieldmapping.getDynamicObject("server");
        // The grant check is keyed by the mapping server's number; a null result ends mapping and
        // is returned as it is.
        datas = SyncUserUtils.checkGrantUser(server.getString("number"), datas, this.tripSyncLogParam);
        if (datas == null) {
            return datas;
        }
        return super.fieldmapping(datas);
    }
}
