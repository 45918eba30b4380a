/*
 * Pulls DiDi orders through OrderCommonInvoke and then post-processes saved plane orders. It
 * applies the same requisition filter, request signing and last_id caching as the checking pull.
 * After the parent saves, saveInfos collects the parentordernum of incoming orders whose
 * orderstatus is "50202", loads the stored plane bills with those parent order numbers, and sets
 * their ticket status to "REFOUND" before saving them again. The method returns an empty list on
 * every path.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.v2.server.OrderCommonInvoke;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang3.StringUtils;

public class DtripSyncOrderInvoke extends OrderCommonInvoke {


    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    protected JSONObject querycriteria(){
        JSONObject querycriteria = super.querycriteria();
        // A non-blank reqnum swaps the date range for an out_requisition_id condition.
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
        
        // The existing sign value becomes the key for a new sign computed over the remaining
        // entries.
        Map<String, Object> signMap = JSON.parseObject(t.toString(), Map.class);
        String signkey = signMap.getOrDefault("sign", "").toString();
        signMap.remove("sign");
        signMap.put("sign", DiDiServiceUtil.genSign(signMap, signkey));
        
        Object response = super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
        // Null or "NotData" responses return early and leave the cached cursor as it was.
        if(null==response) return response;
        if(tripSyncLogParam.getMessage().contains("NotData")) return response;
        //保存last_id缓存
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        // Default cursor cached when the response lacks a JSONObject body, data, or data.last_id;
        // the key joins mapping number, trace id, bill_id and operationtype.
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
    protected List<DynamicObject> saveInfos(Object infos) {
        // The parent save runs first and its result is discarded.
        super.saveInfos(infos);
        if (!(infos instanceof List)) {
            return new ArrayList<>();
        }
        DynamicObject fieldMapping = (DynamicObject) params.get("fieldmap");
        if (fieldMapping == null) {
            return new ArrayList<>();
        }
        DynamicObject function = fieldMapping.getDynamicObject("function");
        if (function == null) {
            return new ArrayList<>();
        }
        String formId = function.getString("number");
        // Only the er_planebill form id continues past this check.
        if (!StringUtils.equalsAny(formId, new CharSequence[]{"er_planebill"})) {
            return new ArrayList<>();
        }
        String ticketStatus = "";
        String orderStatus;
        // For plane bills, orders with status "50202" are the ones tagged with the ticket status
        // set here.
        if ("er_planebill".equals(formId)) {
            orderStatus = "50202";
            // 已退款
            ticketStatus = "REFOUND";
        } else if ("er_hotelbill".equals(formId)) {
            orderStatus = "10";
        } else {
            orderStatus = "";
        }
        if (StringUtils.isEmpty(orderStatus)) {
            return new ArrayList<>();
        }
        List<DynamicObject> infoList = (List<DynamicObject>) infos;
        // Matching orders contribute their parentordernum; duplicates are passed into the in
        // filter as they are.
        List<String> refundList = infoList.stream().filter(obj -> orderStatus.equals(obj.getString("orderstatus"))).map(obj -> obj.getString("parentordernum")).collect(Collectors.toList());
        if (refundList.isEmpty()) {
            return new ArrayList<>();
        }
        // One query loads every stored bill of this form whose parentordernum is in the list,
        // fetching only orderstatus and ticketstatus.
        DynamicObject[] load = BusinessDataServiceHelper.load(formId, "orderstatus,ticketstatus", new QFilter[]{new QFilter("parentordernum", "in", refundList)});
        if (load != null && load.length != 0) {
            for (DynamicObject dynamicObject : load) {
                // Each loaded bill is updated, and the whole array is saved in a single call.
                dynamicObject.set("ticketStatus", ticketStatus);
            }
            SaveServiceHelper.save(load);
            return new ArrayList<>();
        }
        return new ArrayList<>();
    }
}
