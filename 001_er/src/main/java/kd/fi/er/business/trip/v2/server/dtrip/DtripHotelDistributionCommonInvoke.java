/*
 * Prepares hotel distribution requests. Before DtripDistributionCommonInvoke re-signs them, the
 * price_json, order_rooms and night_prices arrays are replaced by their JSON text, so the sign is
 * computed over string values. querycriteria returns the fieldmap record on the first call only.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.common.utils.Er;

/**
 * 酒店服务商的通用切面
 */
public class DtripHotelDistributionCommonInvoke extends DtripDistributionCommonInvoke {

    @Override
    public Object execute (Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public Object batpush (Object object) {
        // Anything but a JSONObject is returned unchanged, without signing or pushing.
        if(!(object instanceof JSONObject)){
            return object;
        }
        JSONObject reqObject = (JSONObject)object;
        //price_json序列化为字符串
        if(null != reqObject.get("price_json")){
            JSONArray reqJsonJSONArray = reqObject.getJSONArray("price_json");
            reqObject.put("price_json",Er.objToJson(reqJsonJSONArray));
        }
        //order_rooms序列化为字符串
        if(null != reqObject.get("order_rooms")){
            JSONArray reqJsonJSONArray = reqObject.getJSONArray("order_rooms");
            reqObject.put("order_rooms",Er.objToJson(reqJsonJSONArray));
        }
        //night_prices序列化为字符串
        if(null != reqObject.get("night_prices")){
            JSONArray reqJsonJSONArray = reqObject.getJSONArray("night_prices");
            reqObject.put("night_prices",Er.objToJson(reqJsonJSONArray));
        }
       return super.batpush(object);
    }

    @Override
    public Object querycriteria () {
        DynamicObject fieldmap = (DynamicObject)params.get("fieldmap");

        // pageIndex in concurrentHashMap makes the second and later calls clear the message and
        // return null.
        Object pageIndex = concurrentHashMap.get("pageIndex");
        if(null != pageIndex){
            tripSyncLogParam.setMessage("");
            return null;
        }
        concurrentHashMap.put("pageIndex",1);

        return new DynamicObject[] {fieldmap};
    }

}
