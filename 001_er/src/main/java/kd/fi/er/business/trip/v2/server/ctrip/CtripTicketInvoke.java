/*
 * Fetches the Ctrip base ticket through the base push flow and caches the result in the
 * distributed cache for 7200 seconds. execute first checks the field mapping and its supplier; if
 * either is missing, it records status "B" and returns an empty list. Otherwise a cached value is
 * returned parsed from JSON, or the service is called. Only a result with status "A" is stored in
 * the cache.
 */
package kd.fi.er.business.trip.v2.server.ctrip;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.v2.function.PushInvoke;

/**
 * 携程基础票S2S
 * 缓存时长为7200秒
 * 缓存key = C_TICKET_KEY_{appkey}{租户id}
 * key中带租户id 以区分不同租户
 */
public class CtripTicketInvoke extends PushInvoke {
    private static Log logger = LogFactory.getLog(CtripTicketInvoke.class);
    /**
     * Prefix of the cache key: appkey "k1" and tenant "t1" give "C_TICKET_KEY_k1t1".
     */
    private static final String C_TICKET_KEY = "C_TICKET_KEY_";

    @Override
    public Object execute(Map<String, Object> params) {
        DynamicObject fieldmapping = (DynamicObject) params.get("fieldmap");
        if (null == fieldmapping) {
            tripSyncLogParam.setStatus("B");
            tripSyncLogParam.setMessage(ResManager.loadKDString("\u5546\u65c5\u5b57\u6bb5\u6620\u5c04\u672a\u914d\u7f6e\u3002",
                    "AbstractPullInvoke_07", "fi-er-business", new Object[0]));
            return new ArrayList<Object>();
        }
        DynamicObject server = fieldmapping.getDynamicObject("server");
        if (null == server) {
            tripSyncLogParam.setMessage(ResManager.loadKDString("\u5546\u65c5\u5b57\u6bb5\u6620\u5c04\u201c%s\u201d\uff0c\u672a\u8bbe\u7f6e\u670d\u52a1\u5546\u3002",
                    "AbstractPullInvoke_12", "fi-er-business", new Object[]{fieldmapping.getString("number")}));

            tripSyncLogParam.setStatus("B");
            return new ArrayList<Object>();
        }
        //查询服务商获取appkey
        server = BusinessDataServiceHelper.loadSingleFromCache(server.getLong("id"), "er_biz_info", "appkey");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        String key = C_TICKET_KEY + server.getString("appkey") + RequestContext.get().getTenantId();
        // 如果缓存中没有值则走请求，否则直接从缓存中直接返回
        if (null == cache.get(key)){
            Object execute = super.execute(params);
            if ("A".equals(tripSyncLogParam.getStatus())){
                cache.put(key, JSON.toJSONString(execute), 7200);
                return execute;
            }
            return execute;
        }
        // Whatever type super.execute produced, a cache hit yields an ArrayList parsed from the
        // stored JSON text.
        String s = (String) cache.get(key);
        return JSON.parseObject(s, ArrayList.class);
    }
}
