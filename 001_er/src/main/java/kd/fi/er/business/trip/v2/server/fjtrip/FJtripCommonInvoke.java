/*
 * Posts trip requests with a bearer token that arrives inside the request body; execute only
 * delegates to the inherited PushInvoke flow.
 */
package kd.fi.er.business.trip.v2.server.fjtrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.business.trip.v2.server.gtrip.GtripOrgCreateInvoke;

/**
 * 商旅供应商的公共接口调用，以 Bearer 令牌提交
 */
public class FJtripCommonInvoke extends PushInvoke {

    private static final Log logger = LogFactory.getLog(GtripOrgCreateInvoke.class);

    @Override
    public Object execute(Map<String, Object> params) {

        return super.execute(params);
    }

    @Override
    public String httpPost(String url, Object body) {


        // Requires body to be a JSONObject. The access_token field is removed from that same
        // object, so the caller's body is changed and the token travels only in the Authorization
        // header.
        JSONObject dataJson = (JSONObject) body;
        String access_token = dataJson.getString("access_token");
        dataJson.remove("access_token");
        return HttpRetryServiceHelper.httpPostBearer(url, dataJson.toJSONString(), "Bearer "+access_token);
    }
}
