/*
 * Stores and reads values that callers have already turned into strings, in one shared distributed
 * sessionless cache. Each entry is addressed by two parts: a region scoped to the current account
 * and user, built by buildCacheType, and a key built by buildCacheKey from the page ID and caller
 * key. Put, get and remove reach the same entry only when they run for the same account and user
 * and pass the same page ID and key. Every call needs a RequestContext on the calling thread.
 */
package kd.fi.er.business.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;

/**
 * @Description: 费控的CloudFramework相关缓存操作统一封装类，按账套、用户、页面ID存取缓存值。
 **/
public class ErCloudFrameworkCache {
    private final static String CACHE_DISTRIBUTESESSION = "er_cloudframework_cache";

    private final static String CACHE_TYPE = "cloudframework";

    /**
     * Created once when the class loads and shared by every caller in the process.
     */
    private static DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_DISTRIBUTESESSION,
                    new DistributeCacheHAPolicy(true, true));

    private static String buildCacheType() {
        // Reads the account and user from the request context on each call. For example, account
        // "A1" and user 100 give the region "cloudframework.A1.100".
        return String.format("%s.%s.%s",CACHE_TYPE, RequestContext.get().getAccountId(),
                RequestContext.get().getCurrUserId());
    }

    private static String buildCacheKey(String pageId, String inputKey){
        // For example, page ID "p1" and key "amount" give "p1.amount".
        return String.format("%s.%s",pageId, inputKey);
    }

    public static void removeCache(String pageId, String inputKey){
        String cacheType = buildCacheType();
        String cacheKey = buildCacheKey(pageId, inputKey);
        cache.remove(cacheType, new String[]{cacheKey});
    }

    /**
     * 这里的值已经是序列化过了
     * @param pageId 页面ID
     * @param inputKey 缓存写入的Key
     * @param value 待写入的值(是已经转过字符串的了)
     */
    public static void putValueByPageId(String pageId, String inputKey, String value){
        String cacheType = buildCacheType();
        String cacheKey = buildCacheKey(pageId, inputKey);
        cache.put(cacheType, cacheKey, value);
    }

    public static String getValueByPageId(String pageId, String inputKey){
        String cacheType = buildCacheType();
        String cacheKey = buildCacheKey(pageId, inputKey);
        // The cast expects the value to be the String stored by putValueByPageId; callers
        // deserialize it themselves.
        return (String) cache.get(cacheType, cacheKey);
    }
}
