/*
 * Signs and sends one request for every push in this package. batpush turns the parsed request
 * into a flat string map and replaces its sign entry with a signature computed over the other
 * entries. It then hands the map to the parent push, which posts it through httpPost. Subclasses
 * call this batpush first and then read the returned response to save id mappings.
 */
package kd.fi.er.business.trip.v2.server.aliqiyema;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.business.trip.v2.utils.ALiQiYeMaUtils;

public class ALiQiYeMaPushCommonInvoke  extends PushInvoke {

    @Override
    public Object batpush(Object t) {
        Map<String,Object> signMap = (Map<String, Object>) JSON.parseObject(t.toString(), Map.class);
        Map<String, String> paramsMap = new HashMap<>(signMap.size());
        // biz_content is stored as its text form, so it is signed and sent as one string field.
        signMap.put("biz_content",signMap.get("biz_content").toString());
        signMap.entrySet().iterator().forEachRemaining(entry ->{
            if(entry instanceof JSONObject || entry instanceof JSONArray){
                paramsMap.put(entry.getKey(), JSON.toJSONString(entry.getValue()));
            }else{
                paramsMap.put(entry.getKey(), entry.getValue().toString());
            }

        });
        // The incoming sign entry holds the signing key, not a signature. It is removed before
        // signing, so it is left out of the signed fields, and the result is put back under the
        // same name.
        String signkey = paramsMap.getOrDefault("sign","");
        paramsMap.remove("sign");
        paramsMap.put("sign", ALiQiYeMaUtils.sign(paramsMap,signkey));
        return super.batpush(paramsMap);
    }

    @Override
    public String httpPost(String url, Object o) {
        Map<String, Object> resultMap= HttpServiceHelper.httpPost(url, GaoDeServiceUtil.getPostParams(o), 30000);
        return JSON.toJSONString(resultMap);
    }

    @Override
    public Object querycriteria() {
        return super.querycriteria();
    }
}
