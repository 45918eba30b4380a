/*
 * Prepares flight distribution requests: a req_json object is replaced by its JSON text before
 * DtripDistributionCommonInvoke re-signs and pushes it. Non-JSONObject input is returned
 * unchanged, and execute only delegates.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.fi.er.common.utils.Er;

/**
 * 机票服务商的通用切面
 */
public class DtripPlaneDistributionCommonInvoke extends DtripDistributionCommonInvoke {

    @Override
    public Object execute (Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public Object batpush (Object object) {
        if(!(object instanceof JSONObject)){
            return object;
        }
        JSONObject reqObject = (JSONObject)object;
        //机票通过req_json传很长，这里序列化下
        if(null != reqObject.get("req_json")){
            JSONObject reqJsonJSONArray = reqObject.getJSONObject("req_json");
            reqObject.put("req_json",Er.objToJson(reqJsonJSONArray));
        }
        return super.batpush(object);
    }
}
