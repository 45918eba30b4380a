/*
 * Pulls supplier statement data with a signed request, then sends each returned statement to its
 * own form handler. batpull signs the parameters through QTripUtil before the base pull.
 * fieldmapping reads the response and calls TripCommonUtil.invoke once per entry, passing that
 * entry's bill number.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.v2.server.tools.ActiveSyncCheckingBillInvoke;

/**
 * @description:对账单
 */
public class QTripSyncCheckingBillInvoke extends ActiveSyncCheckingBillInvoke {
    @Override
    protected Object fieldmapping(Object data) {
        JSONObject jsonData;
        // The base mapping runs first and forwards the raw response to the configured function,
        // before the per-bill dispatch below.
        super.fieldmapping(data);
        jsonData = JSON.parseObject(JSON.toJSONString(data));
        // Any code other than the string "200", including a missing one, stops the dispatch; the
        // method returns null in every case.
        if (!"200".equals(jsonData.getString("code"))){
            return null;
        }
        JSONObject jsonObject = jsonData.getJSONObject("tripSync");
        if (jsonObject == null){
            return null;
        }
        JSONArray checkingDataArray = jsonObject.getJSONArray("data");

        for (int i = 0; i < checkingDataArray.size(); i++) {
            Map<String, Object> paramsMap = new HashMap<>();
            JSONObject checkingData = checkingDataArray.getJSONObject(i);
            String formid = checkingData.getString("formid");
            String checkingbillnum = checkingData.getString("billnum");
            paramsMap.put("checkingbillnum",checkingbillnum);
            // The entry's formid picks the handler and its billnum is passed as checkingbillnum,
            // so two entries give two separate invocations.
            TripCommonUtil.invoke(Supplier.QICHENG.getValue(),formid,null,null, paramsMap);
        }
        return null;
    }

    @Override
    public Object batpull(Object t) {
        Map<String, Object> signMap = QTripUtil.processRequestParams(t);
        return super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
    }

    @Override
    public String httpPost(String url, Object o) {
        Map<String, Object> resultMap = HttpRetryServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }
}
