/*
 * Passes a request to TripAINotifyHandler only when its notify_type is present and non-empty, and
 * returns null without calling any handler otherwise.
 */
package kd.fi.er.business.trip.openapi;

import java.util.Map;

import kd.bos.entity.api.ApiResult;
import kd.fi.er.business.trip.openapi.Handler.TripAINotifyHandler;

public class ErCustomServletApiService {

    public ApiResult doCustomService(Map<String, Object> params) {
        if(null == params.get("notify_type") || params.get("notify_type").toString().isEmpty()) {
            return null;
        }
        else
        {
            TripAINotifyHandler handler = new TripAINotifyHandler();
            return handler.doHandleAINotify(params);
        }

    }
}
