/*
 * Before delegating to PullInvoke.batpull, parses the request text into a map and takes its "sign"
 * value out as the signing key. It then puts back a signature computed by genSign over the
 * remaining entries.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.fi.er.business.trip.supplier.didi.systemexternal.DiDiServiceUtil;
import kd.fi.er.business.trip.v2.function.PullInvoke;

/**
 * 滴滴 拉取通用处理：请求参数中的 sign 为签名密钥，拉取前替换为按参数生成的签名
 */
public class DtripPullCommonInvoke extends PullInvoke {

    @Override
    public Object batpull(Object t) {
        Map<String, Object> signMap = JSON.parseObject(t.toString(), Map.class);
        String signkey = signMap.getOrDefault("sign", "").toString();
        // The key is removed before genSign runs, so the signature is computed over the map
        // without it.
        signMap.remove("sign");
        signMap.put("sign", DiDiServiceUtil.genSign(signMap, signkey));
        // Serialises and parses again, so the parent receives a fastjson JSONObject rather than
        // the raw map; t.toString() must be JSON object text.
        return super.batpull(JSON.parseObject(JSON.toJSONString(signMap)));
    }
}
