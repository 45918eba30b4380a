// Stand-in for the host platform: hands out the caches, each a map in this process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    /** The default region. */
    public DistributeSessionlessCache getDistributeSessionlessCache() {
        return getDistributeSessionlessCache("");
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache());
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    /** Empties every region (the code may hold a region's cache). */
    public void clear() {
        for (DistributeSessionlessCache cache : regions.values()) {
            cache.clear();
        }
    }

    /** What every region holds now, by region ("" the default one) and key. */
    public Map<String, Map<String, Object>> contents() {
        Map<String, Map<String, Object>> all = new java.util.TreeMap<>();
        for (Map.Entry<String, DistributeSessionlessCache> e : regions.entrySet()) {
            Map<String, Object> held = e.getValue().contents();
            if (!held.isEmpty()) {
                all.put(e.getKey(), held);
            }
        }
        return all;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
