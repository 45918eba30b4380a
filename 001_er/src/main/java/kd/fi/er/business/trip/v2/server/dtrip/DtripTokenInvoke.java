/*
 * Returns a token result for a trip service provider, serving it from the distributed cache when
 * an entry exists and otherwise calling the inherited execute and caching its JSON form. The field
 * mapping in params is checked first. A missing mapping, entry collection or provider sets the
 * sync log status to "B" with a localized message and returns an empty list without calling
 * super.execute. The cache key is built only from the provider's appkey, so all mappings that
 * point at the same provider share one entry.
 */
package kd.fi.er.business.trip.v2.server.dtrip;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 商旅 token 接口调用，结果按 appkey 缓存于分布式缓存
 *
 */
public class DtripTokenInvoke extends DtripPushCommonInvoke {

    private static final String DIDI_TOKEN_KEY = "DIDI_TOKEN_KEY_";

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

        // Reloads the provider record selecting only appkey, so no other provider field can be
        // read from this object afterwards.
        server = BusinessDataServiceHelper.loadSingleFromCache(
                Long.valueOf(server.getLong("id")), "er_biz_info",
                "appkey");
        DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache();
        // For appkey "abc" the key becomes "DIDI_TOKEN_KEY_abc".
        String key = DIDI_TOKEN_KEY + server.getString("appkey");
        if (null == distributeSessionlessCache.get(key)) {
            Object result = super.execute(params);
            // Only a result with status "A" is cached; on any other status the result is returned
            // without caching.
            if ("A".equals(tripSyncLogParam.getStatus())) {
                // The result is stored as a JSON string, with 1580 passed as the cache timeout.
                distributeSessionlessCache.put(key, JSON.toJSONString(result), 1580);
                return result;
            }
            return result;
        }
        String cachedValue = (String) distributeSessionlessCache.get(key);
        // A cache hit returns the stored JSON parsed back into an ArrayList, so its elements come
        // back as parsed JSON values rather than the objects super.execute produced.
        return JSON.parseObject(cachedValue, ArrayList.class);
    }
}
