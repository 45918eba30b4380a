// Stand-in for the host platform: the cache of a page's data model, kept here in memory by page id.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

public class RedisModelCache {
    private static final Map<String, DynamicObject> STORE = new ConcurrentHashMap<>();

    private final String pageId;

    public RedisModelCache(Object cacheManager, IDataEntityType type, String pageId) {
        this.pageId = pageId;
    }

    /** Keeps the data entity as the page's model data. */
    public void storeAll(DynamicObject dataEntity) {
        if (pageId != null && dataEntity != null) {
            STORE.put(pageId, dataEntity);
        }
    }
}
