/*
 * Pulls DiDi car-use regulations and each regulation's approval type over HTTP, then turns them
 * into er_trip_carregulation records tied to the DiDi service provider. process signs and sends
 * one list request, then one detail request per regulation. It packs both answers into a single
 * JSONObject, with the list response under data and a regulation_id-to-approval_type map under
 * detailData. convert reads that exact shape and matches each regulation by number against records
 * already stored for this supplier, updating existing ones and creating the rest; saveInfos
 * persists the result. Request details and outcomes go into the inherited tripSyncLogParam, and
 * each detail call gets its own log entry.
 */
package kd.fi.er.business.trip.supplier.didi.invoke;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.service.function.template.InPutFunctionTemp;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;

/**
 * 滴滴 商务集成
 * 获取滴滴差旅用车用车制度返回数据
 * 用车制度和用车制度明细。
 */

public class DiDiTripCarRegulationInvoke extends InPutFunctionTemp<JSONObject> {

private static Log logger = LogFactory.getLog(DiDiTripCarRegulationInvoke.class);

    @Override
    protected String supplier() {
        return Supplier.DIDI.name();
    }

    @Override
    protected String function() {
        // Together with supplier(), this name tags every detail log entry created in
        // getDetailCarRegulationData.
        return "tripCarRegulationInvoke";
    }

    @Override
    protected JSONObject process(Map<String, ? extends Object> params) throws TripException {
        // 基础参数
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(supplier());
        // appkey is sent as client_id and orationid as company_id, with the same values going into
        // both the signed map and the query parameters.
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        // Without a cached token the method returns null before any request; convert turns a null
        // value into the empty-data log message.
        String access_token = DiDiServiceUtil.getCacheToken(new Date());
        if(access_token == null) {
            return null;
        }
        HashMap<String, Object> signMap = new HashMap<>();
        signMap.put("client_id", client_id);
        signMap.put("company_id", company_id);
        signMap.put("access_token", access_token);
        // The timestamp is in whole seconds, and the same string is reused in the query so the
        // sign matches exactly what is sent.
        signMap.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // reservedfield1 holds the key passed to genSign. The sign covers client_id, company_id,
        // access_token and timestamp, which are exactly the values sent alongside it.
        String signKey = supplierMap.get("reservedfield1");
        String regulationSign = DiDiServiceUtil.genSign(signMap, signKey);
        // 1、获取滴滴车制度数据
        Map<String, Object> regulationparamMap = new HashMap<>();
        regulationparamMap.put("client_id", client_id);
        regulationparamMap.put("company_id", company_id);
        regulationparamMap.put("access_token", access_token);
        regulationparamMap.put("timestamp", signMap.get("timestamp"));
        regulationparamMap.put("sign", regulationSign);
        tripSyncLogParam.setRequesturl(ExternalConstants.DIDIURLMAP.get("regulationGetKey"));
        JSONObject result = HttpRetryServiceHelper.doGet(ExternalConstants.DIDIURLMAP.get("regulationGetKey"), regulationparamMap, JSONObject.class);
        tripSyncLogParam.setRequestdata(regulationparamMap);
        tripSyncLogParam.setResponsedata(result);
        // errno goes through String.valueOf before parsing, so a numeric or textual 0 both count
        // as success; 0 marks the log "A" and any other value "B".
        if (Integer.parseInt(String.valueOf(result.get("errno"))) == 0) {
            tripSyncLogParam.setStatus("A");
        } else {
            tripSyncLogParam.setStatus("B");
        }
        logger.info("DiDiTripCarRegulationInvoke process{}", result.size());
        // 2、获取用车制度明细
        Map<String, Object> detailCarRegulationData = getDetailCarRegulationData(supplierMap,access_token,result);
        // convert depends on these two keys: data carries the raw list response, and detailData
        // carries the approval-type map.
        JSONObject returnJSON=new JSONObject();
        returnJSON.put("data",result);
        returnJSON.put("detailData",detailCarRegulationData);
        return returnJSON;
    }

    /**
     * Calls the detail endpoint once per element of the list response's data array and maps each
     * regulation_id, as a string, to its approval_type, or to "" when none is found. For example,
     * ids 101 and 102 give two GETs; if the second response lacks data, the result is {101: its
     * approval_type, 102: ""}.
     */
    private Map<String, Object> getDetailCarRegulationData(Map<String, String> supplierMap,String access_token,JSONObject result) {
        if (result == null || null==result.get("data")){
            return new HashMap<>();
        }
        // One timestamp is shared by every detail call in the loop, so all signatures are computed
        // with the same value.
        String timeStamp = String.valueOf(System.currentTimeMillis()/1000);
        ArrayList regulationArray  = (ArrayList)result.get("data");
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        HashMap<String, Object> signMap = new HashMap<>();
        signMap.put("client_id", client_id);
        signMap.put("company_id", company_id);
        signMap.put("access_token", access_token);
        signMap.put("timestamp", timeStamp);
        String signKey = supplierMap.get("reservedfield1");
        String detailUrl = ExternalConstants.DIDIURLMAP.get("detailRegulationGetKey");
        Map<String, Object> detailMap = Maps.newHashMapWithExpectedSize(16);
        List<TripSyncLogParam> logLists = Lists.newArrayListWithCapacity(16);
        for (int i = 0; i < regulationArray.size(); i++) {
            // Each detail request gets its own log entry, separate from the inherited
            // tripSyncLogParam used for the list call.
            TripSyncLogParam tripSyncLogParamDetail = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
            logLists.add(tripSyncLogParamDetail);
            tripSyncLogParamDetail.setRequesturl(detailUrl);
            HashMap<String, Object> regulationData = (HashMap)regulationArray.get(i);
            String regulationNumber = String.valueOf(regulationData.get("regulation_id"));
            // 生成sign
            signMap.put("regulation_id",regulationNumber);
            String sign = DiDiServiceUtil.genSign(signMap, signKey);
            Map<String, Object> regulationparamMap = new HashMap<>();
            regulationparamMap.put("client_id", client_id);
            regulationparamMap.put("company_id", company_id);
            regulationparamMap.put("access_token", access_token);
            regulationparamMap.put("timestamp", timeStamp);
            regulationparamMap.put("sign", sign);
            regulationparamMap.put("regulation_id", regulationNumber);
            JSONObject detailResult = HttpRetryServiceHelper.doGet(detailUrl, regulationparamMap, JSONObject.class);
            tripSyncLogParamDetail.setRequestdata(regulationparamMap);
            tripSyncLogParamDetail.setResponsedata(detailResult);
            if (Integer.parseInt(String.valueOf(detailResult.get("errno"))) == 0) {
                tripSyncLogParamDetail.setStatus("A");
            } else {
                tripSyncLogParamDetail.setStatus("B");
            }
            Object approveType =getApproveType(detailResult);
            // If an id repeats, the map keeps a single entry holding the approval type from the
            // later response.
            detailMap.put(regulationNumber,approveType==null?"":approveType);
        }
        logger.info("用车制度明细获取:{}",  detailMap.size());
        // 保存日志
        if (CollectionUtils.isNotEmpty(logLists)) {
            // All detail log entries are handed to saveErrorLog in one call, whatever status each
            // one got.
            TripSyncLogUtils.saveErrorLog(logLists);
        }
        return detailMap;
    }

    /**
     * Returns data.approval_type from a detail response, or null when the response or its data
     * object is absent; data is read as a LinkedHashMap.
     */
    private Object getApproveType(JSONObject detailResult) {
        if (detailResult==null){
            return null;
        }
        LinkedHashMap  regulationArray = (LinkedHashMap)detailResult.get("data");
        return regulationArray == null ? null : regulationArray.get("approval_type");

    }

    /**
     * Builds one er_trip_carregulation object per element of the list response's data array,
     * reusing a stored record when its number equals the regulation_id.
     */
    @Override
    protected Object convert(JSONObject value) throws TripException {
        if (value == null) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，获取滴滴出差用车制度返回数据为空。","DiDiTripCarRegulationInvoke_0","fi-er-business"));
            return null;
        }
        // 2、查询出当前供应商的用车制度
        String setectProperties = "id,number,name,status,enable,createtime,modifytime,scenetype,isapprove,isusequota,approvaltype,server";
        // Only records whose server number is DIDI are loaded, and they are indexed by number so
        // remote ids can be matched to existing rows.
        DynamicObject[] regulationObjs = BusinessDataServiceHelper.load("er_trip_carregulation", setectProperties,
                new QFilter[]{new QFilter("server.number", "=", supplier())});
        Map<String, DynamicObject> regulationMap = new HashMap<>(regulationObjs.length);
        for (DynamicObject reObject : regulationObjs) {
            regulationMap.put(reObject.getString("number"), reObject);
        }
        DynamicObjectType billType;
        // A loaded record supplies the type when there is one; otherwise the type comes from the
        // metadata cache, so new objects can still be built when nothing is stored yet.
        if (regulationObjs.length > 0) {
            billType = regulationObjs[0].getDynamicObjectType();
        } else {
            billType = EntityMetadataCache.getDataEntityType("er_trip_carregulation");
        }
        JSONObject jsonObject = (JSONObject)value.get("data");
        Map<String, Object> detailData = (Map)value.get("detailData");
        // A missing inner data array ends with the same empty-data message as a null value.
        ArrayList regulationArray = (ArrayList)jsonObject.get("data");
        if (regulationArray == null) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅集成，获取滴滴出差用车制度返回数据为空。","DiDiTripCarRegulationInvoke_0","fi-er-business"));
            return null;
        }
        //1、查询商旅服务商
        DynamicObject bizInfo =
                BusinessDataServiceHelper.loadSingle("er_biz_info", "id",
                        new QFilter[]{new QFilter("number", "=", supplier())});
        List<DynamicObject> regulationDynamicObjectList = new ArrayList<>(regulationArray.size());
        for (int i = 0; i < regulationArray.size(); i++) {
            HashMap<String, Object> regulationData = (HashMap)regulationArray.get(i);
            String sceneType = String.valueOf(regulationData.get("scene_type"));
            String regulationNumber = String.valueOf(regulationData.get("regulation_id"));
            String regulationName = String.valueOf(regulationData.get("regulation_name"));
            Object rl_status = regulationData.get("regulation_status");
            // A missing regulation_status stays null instead of being turned into text, and that
            // null is what goes into enable.
            String regulationStatus = rl_status == null ? null : String.valueOf(rl_status);
            Object rl_use_quota = regulationData.get("is_use_quota");
            String isUseQuotaStr = rl_use_quota == null ? null : String.valueOf(rl_use_quota);
            Object rl_is_approve = regulationData.get("is_approve");
            String isApproveStr = rl_is_approve == null ? null : String.valueOf(rl_is_approve);
            // Only an explicit "0" switches these flags off; a missing value (null) or text such
            // as "1" makes them true.
            boolean isUseQuota = !"0".equals(isUseQuotaStr);
            boolean isApprove = !"0".equals(isApproveStr);
            DynamicObject regulationObjValue = regulationMap.get(regulationNumber);
            // Existing rows get a fresh modifytime and keep their createtime; new rows get only
            // createtime. Both branches set status to 'A' and take approvaltype from detailData,
            // which is null when detailData has no entry for that number.
            if (regulationObjValue != null) {
                regulationObjValue.set("name", regulationName);
                regulationObjValue.set("number", regulationNumber);
                regulationObjValue.set("enable", regulationStatus);
                regulationObjValue.set("status", 'A');
                regulationObjValue.set("scenetype", sceneType);
                regulationObjValue.set("isusequota", isUseQuota);
                regulationObjValue.set("isapprove", isApprove);
                regulationObjValue.set("modifytime", new Date());
                regulationObjValue.set("approvaltype",detailData.get(regulationNumber));
                // bizInfo, the provider record whose number is DIDI, becomes the server of every
                // record, updated or new.
                regulationObjValue.set("server", bizInfo);
            } else {
                regulationObjValue = new DynamicObject(billType);
                regulationObjValue.set("name", regulationName);
                regulationObjValue.set("number", regulationNumber);
                regulationObjValue.set("enable", regulationStatus);
                regulationObjValue.set("status", 'A');
                regulationObjValue.set("scenetype", sceneType);
                regulationObjValue.set("isusequota", isUseQuota);
                regulationObjValue.set("isapprove", isApprove);
                regulationObjValue.set("createtime", new Date());
                regulationObjValue.set("approvaltype", detailData.get(regulationNumber));
                regulationObjValue.set("server", bizInfo);
            }
            regulationDynamicObjectList.add(regulationObjValue);
        }
        return regulationDynamicObjectList;
    }

    @Override
    protected void saveInfos(Object infos) throws TripException {
        // infos is the list produced by convert; when it is null or empty nothing is saved.
        List<DynamicObject> regulationDynamicObjectList = (List<DynamicObject>)infos;
        if (regulationDynamicObjectList != null && regulationDynamicObjectList.size() > 0) {
            Arrays.toString(regulationDynamicObjectList.toArray());
            // All updated and new records are written in a single batch save.
            SaveServiceHelper.save(regulationDynamicObjectList.toArray(new DynamicObject[regulationDynamicObjectList.size()]));
        }
    }
}
