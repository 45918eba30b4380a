/*
 * Confirms one DiDi bill by building a signed request body and posting it to the configured
 * bill-confirm URL. The outcome is recorded per bill and in a sync log entry.
 * buildConfirmedBodyParam appends one body to requestArray, and process later reads only its first
 * element, so the two must run in that order on the same array. resultMap receives "success" or
 * the error text, keyed by the bill_id read back from the posted JSON. Each process call adds
 * exactly one TripSyncLogParam.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.common.ExternalConstants;

/**
 * <p>特殊业务处理</p>
 */
public class DIDICheckingBillConfirmProcessor implements CheckingBillConfirmProcessor {

    private static Log logger = LogFactory.getLog(DIDICheckingBillConfirmProcessor.class);

    @Override
    public void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray, Map<String, String> resultMap) {
        // billNum and businessType are taken from needParamMap unchanged and become bill_id and
        // business_type in the body.
        String billNum = (String) needParamMap.get("billNum");

        // 获取业务类型
        String businessType = (String) needParamMap.get("businessType");
        requestArray.add(buildDiDiConfrimBodyParams(billNum, businessType));
    }

    @Override
    public void process(JSONArray requestArray, Map<String, String> resultMap, List<TripSyncLogParam> tripSyncLogParams) {
        // The request URL and body are stored before the HTTP call, and the raw response right
        // after it, before any parsing.
        TripSyncLogParam tripSyncLogParam = initSyncLogParam(Supplier.DIDI.name());
        // req赋值
        // 目前 滴滴 只有一个单据
        String postData = SerializationUtils.toJsonString(requestArray.getJSONObject(0));
        String errMsgKey = "errmsg";
        String errcodeKey = "errno";
        String url = ExternalConstants.DIDIURLMAP.get("billConfirmKey");
        tripSyncLogParam.setRequesturl(url);
        tripSyncLogParam.setRequestdata(postData);

        String responseData = HttpServiceHelper.PostData(url, postData);
        tripSyncLogParam.setResponsedata(responseData);
        logger.info("滴滴确认账单返回{}", responseData);
        JSONObject didiJson = JSONObject.parseObject(responseData);
        JSONObject requestJson = JSONObject.parseObject(postData);
        // The result key is read from the posted body rather than from the response, so it matches
        // the billNum given to buildConfirmedBodyParam.
        String bill_id = requestJson.getString("bill_id");
        // If the response does not parse (null), neither branch runs: resultMap gets no entry for
        // the bill, and the log entry is added with no status or bill number.
        if (null != didiJson && !didiJson.getString(errcodeKey).equals("0")) {
            // 有报错则认为失败,除了已确认,也是状态被更改了,此种情况也更新为已关账
            String errmsg = didiJson.getString("errmsg");
            if (errmsg.contains(ResManager.loadKDString("已确认", "OrderBillListForEM_11",
                    "fi-er-formplugin")) ){
                resultMap.put(bill_id, "success");
                tripSyncLogParam.setStatus("A");
                tripSyncLogParam.setBillno(bill_id);
            } else {
                resultMap.put(bill_id, didiJson.getString(errMsgKey));
                // Status B marks a failed sync, and the DiDi errmsg goes both to the result and to
                // the log message.
                tripSyncLogParam.setStatus("B");
                tripSyncLogParam.setMessage(didiJson.getString(errMsgKey));
                tripSyncLogParam.setBillno(bill_id);
            }

        } else if (null != didiJson) {
            resultMap.put(bill_id, "success");
            tripSyncLogParam.setStatus("A");
            tripSyncLogParam.setBillno(bill_id);
        }
        tripSyncLogParams.add(tripSyncLogParam);
    }


    private JSONObject buildDiDiConfrimBodyParams(String billNum, String businessType) {
        Map<String, String> supplierMap = TripCommonUtil.getTripServiceInfo(Supplier.DIDI.name());
        String client_id = supplierMap.get("appkey");
        String company_id = supplierMap.get("orationid");
        // Epoch seconds: 1700000000123 ms is truncated to "1700000000".
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        JSONObject jsonObject = new JSONObject();
        String signKey = supplierMap.get("reservedfield1");
        String access_token;
        // 获取缓存token
        access_token = DiDiServiceUtil.getCacheToken(new Date());
        // A missing cached token stops the whole confirm with a business exception before any body
        // is added.
        if (null == access_token) {
            throw new KDBizException(ResManager.loadKDString("商旅集成，无法获取滴滴token，请检查配置。", "CheckingBillConfirmOp_12",
                    "fi-er-opplugin"));
        }
        jsonObject.put("bill_id", billNum);
        jsonObject.put("client_id", client_id);
        jsonObject.put("company_id", company_id);
        jsonObject.put("access_token", access_token);
        jsonObject.put("timestamp", timestamp);
        jsonObject.put("business_type", businessType);
        // The sign is computed over the six fields put above and is added last, so it is not part
        // of its own input; any field added after this line would not be covered.
        String sign = DiDiServiceUtil.genSign(jsonObject, signKey);
        jsonObject.put("sign", sign);
        // 日志中不输出token
        JSONObject logJson = jsonObject.clone();
        logJson.remove("access_token");
        logger.info("商旅集成,滴滴确认账单,上送数据postdata: " + SerializationUtils.toJsonString(logJson));
        return jsonObject;
    }
}
