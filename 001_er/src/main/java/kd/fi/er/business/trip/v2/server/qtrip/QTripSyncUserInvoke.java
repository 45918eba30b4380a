/*
 * Pushes user data through the signed push flow after cutting it down to granted users.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.trip.v2.utils.SyncUserUtils;

/**
 * 用户数据
 */
public class QTripSyncUserInvoke extends QtripPushCommonInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }
    @Override
    public Object fieldmapping(Object datas) {
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        DynamicObject server = fieldmapping.getDynamicObject("server");
        // Filters by the server number taken from the fieldmap; a null result skips the base
        // mapping and returns null, so nothing is mapped.
        Object grantData = SyncUserUtils.checkGrantUser(server.getString("number"), datas,tripSyncLogParam);
        if(grantData == null){
            return grantData;
        }
        return super.fieldmapping(grantData);
    }
}
