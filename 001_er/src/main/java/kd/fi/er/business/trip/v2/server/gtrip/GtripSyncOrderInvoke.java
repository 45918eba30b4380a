/*
 * Pulls travel orders with signed requests. querycriteria switches to a single-order lookup when
 * an "ordernum" param is given. filterdata parses JSON text fields inside each order into objects
 * or arrays before the parent's filtering. batpull signs the request using the key held in "sign".
 * httpPost posts the form parameters through HttpRetryServiceHelper with a 30000 ms timeout and
 * returns the response map as a JSON string.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.server.OrderCommonInvoke;

import org.apache.commons.lang.StringUtils;

public class GtripSyncOrderInvoke extends OrderCommonInvoke {

    private static final Log logger = LogFactory.getLog(GtripSyncOrderInvoke.class);
    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    protected JSONObject querycriteria() {
        JSONObject querycriteria = super.querycriteria();
        // A missing or blank ordernum keeps the parent's time range and status filter unchanged.
        if (null != params.get("ordernum") && !params.get("ordernum").toString().trim().isEmpty()) {
            querycriteria.put("amapOrderId", params.get("ordernum"));
            //如查询单个订单，不传时间和状态
            querycriteria.remove("startTime");
            querycriteria.remove("endTime");
            querycriteria.remove("orderStatus");
        }
        return querycriteria;
    }

    @Override
    protected Object filterdata(Object data) {
        // Returns null, skipping the parent's filtering, when the response or its "orders" array
        // is missing.
        if(null == data){
            logger.info("GtripSyncOrderInvoke infos is null");
            return null;
        }
        JSONObject jsonData = (JSONObject) data;
        JSONArray orderArray = jsonData.getJSONArray("orders");
        if(null == orderArray){
            logger.info("GtripSyncOrderInvoke orderArray is null");
            return null;
        }
        //处理map返回
        for (Object o : orderArray) {
            // Orders are changed in place, so super.filterdata receives the same data object with
            // the parsed fields.
            JSONObject order = (JSONObject) o;
            String applyRecord = order.getString("applyRecord");
            if(StringUtils.isNotBlank(applyRecord)){
                // applyRecord becomes an object; the other fields become arrays. For example,
                // feeDetail text "[{\"fee\":1}]" becomes an array holding one object. Blank fields
                // stay as they are.
                JSONObject applyRecordO = JSON.parseObject(applyRecord);
                order.put("applyRecord",applyRecordO);
            }
            String originalFeeDetail = order.getString("originalFeeDetail");
            if(StringUtils.isNotBlank(originalFeeDetail)){
                // Text that is not valid JSON makes fastjson throw, which ends filterdata for the
                // whole batch.
                JSONArray originalFeeDetailS = JSON.parseArray(originalFeeDetail);
                order.put("originalFeeDetail",originalFeeDetailS);
            }
            String feeDetail = order.getString("feeDetail");
            if(StringUtils.isNotBlank(feeDetail)){
                JSONArray feeDetailS = JSON.parseArray(feeDetail);
                order.put("feeDetail",feeDetailS);
            }
            String refundItems = order.getString("refundItems");
            if(StringUtils.isNotBlank(refundItems)){
                JSONArray refundItemsS = JSON.parseArray(refundItems);
                order.put("refundItems",refundItemsS);
            }
            String regulationContent = order.getString("regulationContent");
            if(StringUtils.isNotBlank(regulationContent)){
                JSONArray regulationContentS = JSON.parseArray(regulationContent);
                order.put("regulationContent",regulationContentS);
            }
        }
        return super.filterdata(data);
    }

    @Override
    protected Object fieldmapping(Object data) {
        return super.fieldmapping(data);
    }

    @Override
    protected List<DynamicObject> saveInfos(Object infos) {
        return super.saveInfos(infos);
    }

    @Override
    public Object batpull(Object t) {
        Map<String,Object> signMap = (Map<String,Object>)JSON.parseObject(t.toString(), Map.class);
        String signkey=signMap.getOrDefault("sign","").toString();
        signMap.put("sign", GaoDeServiceUtil.genSign(signMap, signkey));
        // No serializer options are set here, unlike the push invokers in this package.
        return super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
    }

    @Override
    public String httpPost(String url, Object o) {
        Map<String, Object> resultMap = HttpRetryServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }
}
