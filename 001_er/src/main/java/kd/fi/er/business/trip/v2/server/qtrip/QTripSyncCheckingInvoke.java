/*
 * Pulls reconciliation data from the supplier. batpull signs the request parameters with QTripUtil
 * and turns the map into a JSONObject before the base pull. httpPost sends converted parameters
 * through the retrying HTTP helper and returns the result map as JSON text.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.server.tools.ActiveSyncCheckingInvoke;

/**
 * @description:对账
 */
public class QTripSyncCheckingInvoke extends ActiveSyncCheckingInvoke {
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
