/*
 * Gets a token through the signed push flow of GtripCommonInvoke. batpush first turns the
 * "userInfo" entry into a JSON string, so the parent signs and sends it as text rather than as a
 * nested object.
 */
package kd.fi.er.business.trip.v2.server.gtrip;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>获取高德token类</p>
 *
 */
public class GtripGetToken extends GtripCommonInvoke{
    private static final Log logger = LogFactory.getLog(GtripGetToken.class);
    @Override
    public Object execute(Map<String, Object> params) {
        return super.execute(params);
    }

    @Override
    public Object batpush(Object t) {
        Map<String,Object> signMap = (Map<String,Object>)JSON.parseObject(t.toString(), Map.class);
        Object userInfo = signMap.get("userInfo");
        signMap.put("userInfo", JSON.toJSONString(userInfo));
        // The parent then parses this again, signs it and applies its own serializer options.
        Object batpush = super.batpush(JSON.parseObject(JSON.toJSONString(signMap)));
        return batpush;
    }
}
