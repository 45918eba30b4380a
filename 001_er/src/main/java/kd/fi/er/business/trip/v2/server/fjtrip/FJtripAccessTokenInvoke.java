/*
 * Fetches an access token from a trip provider and caches it per provider and per user in the
 * distributed cache. execute checks the field mapping the same way as DtripTokenInvoke: on missing
 * configuration it returns an empty list with status "B". It then builds a key from the appkey
 * plus a user id and returns the cached JSON if there is one. On a miss it calls the inherited
 * execute, and httpPost here supplies HTTP Basic credentials. A result with status "A" is cached
 * for the lifetime reported in its first element.
 */
package kd.fi.er.business.trip.v2.server.fjtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.supplier.gaode.GaoDeServiceUtil;
import kd.fi.er.business.trip.v2.function.PushInvoke;
import kd.fi.er.business.trip.v2.server.gtrip.GtripOrgCreateInvoke;

/**
 * 商旅供应商 AccessToken获取
 */
public class FJtripAccessTokenInvoke extends PushInvoke {

    private static final Log logger = LogFactory.getLog(GtripOrgCreateInvoke.class);
    private static final String FJ_TOKEN_KEY = "FJ_TOKEN_KEY_";
    @Override
    public Object execute(Map<String, Object> params) {

        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射未配置。", "AbstractPullInvoke_07",
                    "fi-er-business", new Object[0]));
            return new ArrayList<Object>();
        }
        String number = fieldmapping.getString("number");
        DynamicObjectCollection fieldmapentry = fieldmapping.getDynamicObjectCollection("fieldmapentry");
        if (null == fieldmapentry) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射“%s”，未设置字段映射分录。", "AbstractPullInvoke_11",
                    "fi-er-business", new Object[] {number}));
            tripSyncLogParam.setStatus("B");
            return new ArrayList<Object>();
        }
        DynamicObject server = fieldmapping.getDynamicObject("server");
        if (null == server) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射“%s”，未设置服务商。", "AbstractPullInvoke_12",
                    "fi-er-business", new Object[] {number}));
            tripSyncLogParam.setStatus("B");
            return new ArrayList<Object>();
        }

        // Only appkey and reservedfield1 are selected for this reload, which is why httpPost loads
        // appsecurity separately.
        server = BusinessDataServiceHelper.loadSingleFromCache(
                Long.valueOf(server.getLong("id")), "er_biz_info",
                "appkey,reservedfield1");//reservedfield1为用户ID
        DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache();

        String username="";
        //具体用户接口分发的入口参数
        if(null!=params.get("isDistribution")){
            username=RequestContext.get().getCurrUserId()+"";
        }else{
            username=server.getString("reservedfield1");
        }

        // No separator is placed between appkey and user, so appkey "k1" with user 1001 gives
        // "FJ_TOKEN_KEY_k11001".
        String key = FJ_TOKEN_KEY + server.getString("appkey")+username;

        if (null == distributeSessionlessCache.get(key)) {

            Object result = super.execute(params);//获得返回上去的AccessToken
            if ("A".equals(tripSyncLogParam.getStatus())) {
                // Treats a status-"A" result as a non-empty list of JSONObject. expires_in from
                // the first element becomes the cache timeout, and fastjson's getIntValue yields 0
                // when that field is absent.
                List<JSONObject> list= (List<JSONObject>) result;
                JSONObject tokenInfo=list.get(0);
                distributeSessionlessCache.put(key, JSON.toJSONString(result),tokenInfo.getIntValue("expires_in"));
                return result;
            }
            return result;
        }
        String cachedValue = (String) distributeSessionlessCache.get(key);
        return JSON.parseObject(cachedValue, ArrayList.class);//json字符串转成的结果
    }
    @Override
    public String httpPost(String url, Object body) {
        // Unlike execute, this method does no null checks on the mapping or its provider before
        // using them.
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        DynamicObject server= fieldmapping.getDynamicObject("server");
        server = BusinessDataServiceHelper.loadSingleFromCache(
                Long.valueOf(server.getLong("id")), "er_biz_info",
                "appkey,appsecurity");
        String auth=server.getString("appkey")+":"+server.getString("appsecurity");
        // The credential is "appkey:appsecurity", encoded as UTF-8 bytes and then as Base64, which
        // is the form HTTP Basic authentication uses.
        String encodedAuth = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
        return HttpRetryServiceHelper.httpPostBasic(url, GaoDeServiceUtil.getPostParams(body), "Basic  "+encodedAuth);
    }

}
