/*
 * Receives pushed checking data over the open API, checks its signature and passes it to the
 * CheckingCommonInvoke mapping flow, returning the sync log object rather than the parent's
 * result.
 */
package kd.fi.er.business.trip.v2.server.openapitrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.server.CheckingCommonInvoke;
import kd.fi.er.business.trip.v2.utils.OpenApiSyncUtils;

public class OpenAPISyncCheckingInvoke extends CheckingCommonInvoke {

    private static final Log logger = LogFactory.getLog(OpenAPISyncCheckingInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        super.execute(params);
        return tripSyncLogParam;
    }

    @Override
    protected Object fieldmapping(Object data) {
        JSONObject tripSync = JSON.parseObject(JSON.toJSONString(data)).getJSONObject("tripSync");

        Map<String, Object> datas = JSON.parseObject(tripSync.toJSONString(), Map.class);

        Boolean needVerifySign = (Boolean) params.getOrDefault("needVerifySign", true);
        if (needVerifySign) {
            // 校验sign 是否正确
            OpenApiSyncUtils.verifySign(datas, params, tripSyncLogParam);
            // A failed sign check leaves status "B" on the shared log, and null stops mapping.
            if (tripSyncLogParam.getStatus().equals("B")) {
                return null;
            }
        }
        // The data value is parsed into a JSON array on a detached copy of tripSync, which then
        // replaces the caller's entry before delegating.
        tripSync.put("data", JSON.parseArray(tripSync.get("data").toString()));

        JSONObject result = (JSONObject) data;
        result.put("tripSync", tripSync);

        return super.fieldmapping(result);
    }

}
