/*
 * Signs every push request and sends it as form parameters, as a base for the push invokers in
 * this package. batpush parses the payload into a map and replaces its "sign" entry with a
 * signature from GaoDeServiceUtil.genSign. It then passes the re-serialized JSON object to
 * PushInvoke. httpPost sends form parameters built by GaoDeServiceUtil through HttpServiceHelper
 * with a 30000 ms timeout, and returns the response map as a JSON string.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;

/**
 * <p>高德企业版调用类，需要加签处理</p>
 *
 */
public class GtripCommonInvoke extends PushInvoke {
    private static final Log logger = LogFactory.getLog(GtripOrgCreateInvoke.class);
    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public Object batpush(Object t) {
        Map<String,Object> signMap = (Map<String,Object>)JSON.parseObject(t.toString(), Map.class);
        String signkey=signMap.getOrDefault("sign","").toString();
        // The value already under "sign" is used as the signing key and then overwritten, so
        // callers must put the key there first. A missing entry signs with an empty key.
        signMap.put("sign", GaoDeServiceUtil.genSign(signMap, signkey));
        // Turning off circular-reference detection makes objects that appear twice get written out
        // in full instead of as references.
        Object batpush = super.batpush(JSON.parseObject(JSON.toJSONString(signMap, SerializerFeature.DisableCircularReferenceDetect,SerializerFeature.WriteDateUseDateFormat)));
        return batpush;
    }

    @Override
    public String httpPost(String url, Object o) {
        Map<String, Object> resultMap = HttpServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o),30000);
        return JSON.toJSONString(resultMap);
    }
}
