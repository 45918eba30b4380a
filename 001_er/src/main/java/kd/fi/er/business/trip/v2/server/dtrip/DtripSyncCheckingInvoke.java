/*
 * Pulls DiDi checking bills through CheckingCommonInvoke. When reqnum is given it narrows the
 * query to that requisition; it signs each batch request and caches the paging cursor last_id
 * after each response. The cache key combines the field mapping number, trace id, bill_id and
 * operationtype, so pulls for different mappings keep separate cursors. getChecknum reads the
 * checkingbillnum field.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.v2.server.CheckingCommonInvoke;
import kd.fi.er.business.utils.ErCommonUtils;

public class DtripSyncCheckingInvoke extends CheckingCommonInvoke {
    private static final Log logger = LogFactory.getLog(DtripSyncCheckingInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    protected JSONObject querycriteria() {
        JSONObject querycriteria = super.querycriteria();
        // A non-blank reqnum replaces the start/end date range with an out_requisition_id
        // condition.
        if(null != params.get("reqnum") && !params.get("reqnum").toString().trim().isEmpty()){
            querycriteria.put("out_requisition_id",params.get("reqnum"));
            querycriteria.remove("start_date");
            querycriteria.remove("end_date");
        }
        return querycriteria;
    }
    
    /**
     * 批量拉取单据数据
     */
    @Override
    public Object batpull(Object t) {
        
        // Signing works as in DtripPushCommonInvoke.batpush: the incoming sign value is the key,
        // and a fresh sign over the other entries replaces it.
        Map<String, Object> signMap = JSON.parseObject(t.toString(), Map.class);
        String signkey = signMap.getOrDefault("sign", "").toString();
        signMap.remove("sign");
        signMap.put("sign", DiDiServiceUtil.genSign(signMap, signkey));
        
        Object response = super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
        // A null response, or a log message containing "NotData", returns before the cache is
        // touched, so the earlier cursor stays.
        if(null==response) return response;
        if(tripSyncLogParam.getMessage().contains("NotData")) return response;
        //保存last_id缓存
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        // "9999" is cached whenever the response is not a JSONObject or lacks data or
        // data.last_id; without a field mapping nothing is cached at all.
        String last_id = "9999";
        if(null != fieldmapping) {
        	String lastidkey = fieldmapping.getString("number")+"_"+tripSyncLogParam.getTraceid()+params.get("bill_id")+params.get("operationtype");
        	if(!(response instanceof JSONObject)) {
        		ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
        		return response;
        	}
        	JSONObject responseJson = (JSONObject)response;
        	if(!responseJson.containsKey("data")|| responseJson.get("data") == null) {
        		ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
        		return response;
        	}
        	JSONObject data = responseJson.getJSONObject("data");
        	if(!data.containsKey("last_id")) {
        		ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
        		return response;
        	}
        	last_id = data.getString("last_id");
        	 ErCommonUtils.putKeyValueToAppCache(lastidkey, last_id);
        }
        return response;
    }

    @Override
    public String getChecknum(DynamicObject dynamicObject) {
        return dynamicObject.getString("checkingbillnum");
    }
}
