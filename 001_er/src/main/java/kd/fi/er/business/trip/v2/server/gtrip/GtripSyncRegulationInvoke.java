/*
 * Pulls travel policy data through PullInvoke. Each request is signed the same way as the other
 * invokers in this package: the value under "sign" serves as the key and is replaced by the
 * GaoDeServiceUtil.genSign result. httpPost sends the form parameters through
 * HttpRetryServiceHelper with a 30000 ms timeout and returns the response map as a JSON string.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;

/**
 * 政策调用类
 */
public class GtripSyncRegulationInvoke extends PullInvoke {

    private static final Log logger = LogFactory.getLog(GtripSyncRegulationInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public Object batpull(Object t) {
        Map<String,Object> signMap = (Map<String,Object>)JSON.parseObject(t.toString(), Map.class);
        String signkey=signMap.getOrDefault("sign","").toString();
        signMap.put("sign", GaoDeServiceUtil.genSign(signMap, signkey));
        return super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
    }

    @Override
    public String httpPost(String url, Object o) {
        Map<String, Object> resultMap = HttpRetryServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }
}
