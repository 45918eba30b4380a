/*
 * Confirms MeiTuan bills one at a time through the MT_ConfirmBill field mapping instead of a
 * direct HTTP call. buildConfirmedBodyParam appends one body per bill. process sends each body,
 * collects the raw results by bill number and passes them to dealFieldMappingResult to fill
 * resultMap. specialResultDeal decides success from the status field.
 */
package kd.fi.er.business.trip.checkingbillconfirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;

/**
 * <p>美团单独确认账单处理器</p>
 */
public class MeiTuanCheckingBillConfirmProcessor implements CheckingBillConfirmProcessor{

    @Override
    public void buildConfirmedBodyParam(Map<String, Object> needParamMap, JSONArray requestArray, Map<String, String> resultMap) {
        // 美团没有发起批量组装请求 没有请求地址
        JSONObject dataJson = new JSONObject();
        // billnum is the key process reads back to file the result; content.billNo carries the
        // same number for the mapping.
        dataJson.put("billnum", needParamMap.get("billNum"));
        dataJson.put("content.billNo", needParamMap.get("billNum"));
        requestArray.add(dataJson);
    }

    @Override
    public void process(JSONArray requestArray, Map<String, String> resultMap,List<TripSyncLogParam> tripSyncLogParams) {
        if (requestArray == null || requestArray.isEmpty()) {
            logger.info("请求体为空,无需发起请求");
            return;
        }
        logger.info("美团组装请求以及发起请求");
        Map<String, Object> fieldResultMap = new HashMap<>(16);
        // 对每一单美团账单通过字段映射表发起请求
        for (int i = 0; i < requestArray.size(); i++){
            JSONObject dataJson = requestArray.getJSONObject(i);
            String billNum = dataJson.getString("billnum");
            Object result = fieldMappingServerSendRequestAndCommonResultDeal(Supplier.MEITUAN_NEW.name(), "MT_ConfirmBill",dataJson);
            fieldResultMap.put(billNum, result);
        }
        dealFieldMappingResult(fieldResultMap, resultMap);

    }

    @Override
    public String getErrorCodeKey() {
        return "status";
    }

    @Override
    public void specialResultDeal(String billNum, JSONObject resultJson, Map<String, String> resultMap) {
        String code = resultJson.getString(getErrorCodeKey());
        // Besides status "0", a message saying the bill is already closed or already confirmed
        // also counts as success, since there is nothing left to confirm; any other message is
        // stored as the bill's failure text.
        if ("0".equals(code)) {
            resultMap.put(billNum, "success");
        } else {
            String errmsg = resultJson.getString("msg");
            if (errmsg.contains(ResManager.loadKDString("已关账", "ConfirmBillResut_0",
                    "fi-er-formplugin")) || errmsg.contains(ResManager.loadKDString("已确认", "OrderBillListForEM_11",
                    "fi-er-formplugin"))) {
                resultMap.put(billNum, "success");
            } else {
                resultMap.put(billNum, errmsg);
            }
        }
    }
}
