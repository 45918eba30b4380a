/*
 * Produces a single sign-on jump URL for a trip provider. buildUrl passes the parameter to the
 * inherited batpush and reads the URL from the data field of the response.
 */
package kd.fi.er.business.trip.v2.server.fjtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.v2.function.LoginInvoke;

/**
 * 商旅单点登录跳转
 */
public class FJtripLoginInvoke extends LoginInvoke {

    private static Log logger = LogFactory.getLog(FJtripLoginInvoke.class);

    @Override
    public void execute(Map<String, Object> params) {
        super.execute(params);
    }

    @Override
    public String buildUrl(Object param) {

        if (param == null) {
            return null;
        }

        Object batpush = batpush(param);
        // The batpush result is serialized and parsed again so that any returned object type can
        // be read as a JSONObject; a response without a data field gives a null URL.
        JSONObject result = JSON.parseObject(JSON.toJSONString(batpush));
        //返回结果的data即跳转地址
        String url = result.getString("data");
        logger.info("商旅单点：url:{},json:{}", url, param);
        return url;
    }

    @Override
    public String httpPost(String url, Object body) {

        // Works as in FJtripCommonInvoke: the token is removed from the body and sent as a Bearer
        // header.
        JSONObject dataJson = (JSONObject) body;
        String access_token = dataJson.getString("access_token");
        dataJson.remove("access_token");
        return HttpRetryServiceHelper.httpPostBearer(url, dataJson.toJSONString(), "Bearer " + access_token);
    }

    @Override
    public Object querycriteria() {

        // Returns the field mapping on every call and keeps no paging state, unlike
        // FJtripDistributionInvoke.
        DynamicObject fieldmappingEntry = (DynamicObject) params.get("fieldmap");
        return new DynamicObject[]{fieldmappingEntry};
    }
}
