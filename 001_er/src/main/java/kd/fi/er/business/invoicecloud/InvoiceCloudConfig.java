/*
 * Loads the invoice cloud settings map for the er app from the app cache, filling the cache from
 * the caller's supplier on a miss, then rejects a missing map or one whose isp differs from the
 * caller's.
 */
package kd.fi.er.business.invoicecloud;

import java.util.Map;
import java.util.function.Supplier;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.exception.KDBizException;

/**
 * 发票云配置
 *
 */
public class InvoiceCloudConfig {
    /**
     * 缓存key
     */
    public static final String CACHE_KEY = "er.invoicecloud";


    /**
     * One cache key serves every provider, so a cached map for another isp raises an error rather
     * than being reloaded; the supplier runs only on a cache miss.
     */
    public static Map<String,String> getConfig(String isp, Supplier<Map> supplierOfNoCache) {
        Map config = AppCache.get("er").get(CACHE_KEY, Map.class);
        if (config == null) {
            config = supplierOfNoCache.get();
            AppCache.get("er").put(CACHE_KEY,config);
        }
        if (config == null) {
            throw new KDBizException(ResManager.loadKDString("发票云的配置信息尚未建立或未启用，请检查。","InvoiceCloudConfig_0", "fi-er-business", new Object[0]));
        }
        if(!isp.equals(config.get("isp"))){
            throw new KDBizException(ResManager.loadKDString("发票云的配置信息所属的服务商与解析程序对应的服务商不一致，请检查。","InvoiceCloudConfig_1", "fi-er-business", new Object[0]));
        }
        return config;
    }

}
