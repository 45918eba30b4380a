/*
 * Pushes travel requisitions to DiDi through DtripPushCommonInvoke, adds a return leg to
 * itineraries that do not end where they began, and triggers a follow-up update call. execute runs
 * the push and mapping save, then on the first pass sets updateflag in params and invokes the
 * D_SYNCREQINTER_UPDATE mapping with the same params.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.number.TripMappingNumber;

public class DtripSyncReqInvoke extends DtripPushCommonInvoke {


    @Override
    public Object execute(Map<String, Object> params) {
        Object execute = super.execute(params);
        // The flag stays set in the shared params, so a re-entry through this execute does not
        // start the update call again.
        if(null == params.get("updateflag")) {
            params.put("updateflag", true);
            TripCommonUtil.invoke(Supplier.DIDI.getValue(), null, null, TripMappingNumber.D_SYNCREQINTER_UPDATE.getCode(), params);
        }
        return execute;
    }

    
    /**
     * 申请单数据推送，行程未回到出发城市时补充一段返程
     */
    @Override
    public Object batpush(Object t) {
        // Round-tripping through JSON text gives a JSONObject copy of the payload, whatever type t
        // is.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(t));
        if(null != jsonObject.get("travel_detail")) {
            JSONObject travelDetail = jsonObject.getJSONObject("travel_detail");
            if(null != travelDetail.get("trips")) {
                JSONArray trips = travelDetail.getJSONArray("trips");
                // With two or more trips, where the first departure city differs from the last
                // destination city, a leg back is appended. It runs from the last destination to
                // the first departure, starts and ends on the last trip's end_date, and takes that
                // trip's trip_type. For example, A→B and B→C gain C→A.
                if(trips.size()>1 && !trips.getJSONObject(0).getString("departure_city").equals(trips.getJSONObject(trips.size()-1).getString("destination_city"))) {
                    JSONObject tripObj = new JSONObject();
                    tripObj.put("departure_city_id", trips.getJSONObject(trips.size()-1).getString("destination_city_id"));
                    tripObj.put("destination_city_id", trips.getJSONObject(0).getString("departure_city_id"));
                    tripObj.put("departure_city", trips.getJSONObject(trips.size()-1).getString("destination_city"));
                    tripObj.put("destination_city", trips.getJSONObject(0).getString("departure_city"));
                    tripObj.put("start_date", trips.getJSONObject(trips.size()-1).getString("end_date"));
                    tripObj.put("end_date", trips.getJSONObject(trips.size()-1).getString("end_date"));
                    tripObj.put("trip_type", trips.getJSONObject(trips.size()-1).getString("trip_type"));

                    trips.add(tripObj);
                }

                // travel_detail is written back as a JSON string rather than an object. This
                // happens whenever trips exists, even when no leg was added.
                jsonObject.put("travel_detail", travelDetail.toString());
            }
        }

        return super.batpush(jsonObject);
    }
}
