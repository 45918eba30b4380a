/*
 * Handles suppliers pushing order and checking bill records. It copies service, method and sign
 * into fields and caps how many items data may hold per batch. It then calls the bill API tied to
 * method through TripCommonUtil.invoke, with the whole request wrapped under tripSync. Only the
 * first returned result is examined, and success requires its data to parse to a TripSyncLogParam
 * whose status is not B. Each failure gets error code 500 and a message tagged 1 to 4 by the stage
 * where it failed.
 */
package kd.fi.er.business.trip.openapi.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.model.MethodEnum;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

public class TripOrderAndCheckingHandler {
    private static Log logger;
    private String server;
    private String method;
    private String sign;
    static {
        logger = LogFactory.getLog(TripOrderAndCheckingHandler.class);
    }

    public ApiResult doHandleOrderAndChecking(Map<String, Object> params) {
        // Fills the fields that verifyData and buildResult read, so it must run first.
        getMustInputData(params);
        ApiResult result = verifyData(params);
        if (result != null)
            return result;
        result = doOperation(params);
        return result;
    }

    private void getMustInputData(Map<String, Object> jsondata) {
        Object server = jsondata.get("service");
        Object method = jsondata.get("method");
        Object sign = jsondata.get("sign");
        this.server = (String) server;
        this.method = (String) method;
        this.sign = (String) sign;
    }

    private ApiResult verifyData(Map<String, Object> params) {
        int intRang;
        String syncConfig;
        // The JSON round trip lets data be read as a JSONArray whatever list type it arrived as.
        JSONObject jsonObject = JSON.parseObject(JSON.toJSONString(params));
        JSONArray data = jsonObject.getJSONArray("data");
        // Checking bill methods get a fixed cap of 10. Other methods read the
        // Interface_batch_quantity setting through getIntRang, with 10, 1 and maxValue 100 as its
        // other arguments.
        if (method.equals(MethodEnum._CHECKINGBILL.getMethod()) || method.equals(MethodEnum.CHECKINGBILL.getMethod())) {
            intRang = 10;
        } else {
            int maxValue = 100;
            syncConfig = "Interface_batch_quantity";
            intRang = TripSyncConfigUtil.getIntRang(syncConfig, 10, 1, maxValue);
        }
        // With a cap of 10, 11 records are rejected with a message naming 10, while exactly 10
        // pass.
        if (data.size() > intRang) {
            ApiResult result = new ApiResult();
            result.setErrorCode("500");
            result.setSuccess(Boolean.FALSE);
            result.setMessage(ResManager.loadKDString("商旅集成，一批次最多只允许同步%s条。", "TripSyncOpenApi_2", "fi-er-business", new Object[]{intRang}));
            return result;
        }
        return null;
    }

    private ApiResult doOperation(Map<String, Object> params) {
        ApiResult result = new ApiResult();
        // input_data carries {"tripSync": params} as a JSONObject, and notDeedLock is passed as
        // TRUE alongside it.
        Map<String, Object> map = new HashMap<>(8);
        Map<String, Object> tripSync = new HashMap<>(1);
        tripSync.put("tripSync", params);
        map.put("input_data", JSON.parseObject(JSON.toJSONString(tripSync)));
        map.put("notDeedLock", Boolean.TRUE);
        // The API name comes from the MethodEnum entry for method; the first and third arguments
        // are passed as null.
        Object list = TripCommonUtil.invoke(null, method, null, MethodEnum.getMethodEnum(method).getApiname(), map);
        buildResult(result, list);
        return result;
    }

    private ApiResult buildResult(ApiResult apiresult, Object list) {
        // Stage 1: the invoked call returned nothing or something other than a List.
        if (null == list || !(list instanceof List)) {
            apiresult.setErrorCode("500");
            apiresult.setSuccess(Boolean.FALSE);
            apiresult.setMessage(String.format(ResManager.loadKDString("%1$s %2$s推送异常：%3$s", "ErTripAction_03", "fi-er-business", new Object[0]), Integer.valueOf(1), server, ""));
            return apiresult;
        }
        List<Map<String, Object>> ls = (List<Map<String, Object>>) list;
        // Only the first element is examined; an empty list is treated like a missing result.
        Map<String, Object> result = ls.isEmpty() ? null : ls.get(0);
        // Stage 2: a missing success key defaults to FALSE, so the result's msg, if any, is
        // reported.
        if (null == result || !(Boolean)result.getOrDefault("success", Boolean.FALSE)) {
            apiresult.setErrorCode("500");
            apiresult.setSuccess(Boolean.FALSE);
            apiresult.setMessage(String.format(ResManager.loadKDString("%1$s %2$s推送异常：%3$s", "ErTripAction_03", "fi-er-business", new Object[0]), Integer.valueOf(2), server, null == result ? "" : result.get("msg")));
            return apiresult;
        }
        Object success = result.get("success");
        Object dataob = result.get("data");
        // Stage 3: the result carries no data even though success was true.
        if (null == success || !(success instanceof Boolean) || null == dataob) {
            apiresult.setErrorCode("500");
            apiresult.setSuccess(Boolean.FALSE);
            apiresult.setMessage(String.format(ResManager.loadKDString("%1$s %2$s推送异常：%3$s", "ErTripAction_03", "fi-er-business", new Object[0]), Integer.valueOf(3), server, result.get("msg")));
            return apiresult;
        }
        // data is converted to TripSyncLogParam through JSON. Status B counts as failure and falls
        // through to stage 4 with that record's message.
        TripSyncLogParam tripSyncLogParam = JSON.parseObject(JSON.toJSONString(dataob), TripSyncLogParam.class);
        if (null != tripSyncLogParam && !"B".equals(tripSyncLogParam.getStatus())) {
            apiresult.setSuccess(true);
            apiresult.setMessage(ResManager.loadKDString("推送成功。", "TripOrderAndCheckingHandler_1", "fi-er-business", new Object[0]));
            apiresult.setErrorCode("200");
            logger.info("商旅集成," + server + ":商旅服务商推送信息成功。");
            return apiresult;
        }
        apiresult.setErrorCode("500");
        apiresult.setSuccess(Boolean.FALSE);
        apiresult.setMessage(String.format(ResManager.loadKDString("%1$s %2$s推送异常：%3$s", "ErTripAction_03", "fi-er-business", new Object[0]), Integer.valueOf(4), server, null == tripSyncLogParam ? "" : tripSyncLogParam.getMessage()));
        return apiresult;
    }
}
