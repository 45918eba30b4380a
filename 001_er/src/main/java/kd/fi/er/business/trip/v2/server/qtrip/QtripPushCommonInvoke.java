/*
 * Base class for the signed pushes. batpush replaces the password with a signature and URL-encodes
 * data through QTripUtil, then hands a JSONObject copy to the inherited push. httpPost sends
 * converted parameters through the retrying HTTP helper and returns the result map as JSON text.
 */
package kd.fi.er.business.trip.v2.server.qtrip;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;

public class QtripPushCommonInvoke extends PushInvoke {

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }
    @Override
    public Object fieldmapping(Object datas) {

        return super.fieldmapping(datas);
    }
    @Override
    public Object batpush(Object t) {
        Map<String, Object> signMap = QTripUtil.processRequestParams(t);
        return super.batpush(JSON.parseObject(JSON.toJSONString(signMap)));
    }

    @Override
    public String httpPost(String url, Object o) {
        Map<String, Object> resultMap = HttpRetryServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }
}
