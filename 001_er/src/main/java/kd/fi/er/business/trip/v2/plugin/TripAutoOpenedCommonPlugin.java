/*
 * Caches er_autoopened records by server number for the current thread and trace. getCacheData
 * clears the thread's TraceCache when the trace has changed and serves hits from it; otherwise it
 * loads the record filtered on "servers". A miss is not stored and returns an empty object of that
 * entity type. getInitTime always returns a fixed earliest timestamp string.
 */
package kd.fi.er.business.trip.v2.plugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.cache.TraceCache;
import kd.fi.er.business.trip.exception.TripSyncLogParam;

public class TripAutoOpenedCommonPlugin {
    /**
     * Each thread has its own TraceCache; entries persist only until that thread sees a new trace.
     */
    private static final ThreadLocal<TraceCache<String, DynamicObject>> THREAD_LOCAL = ThreadLocal.withInitial(TraceCache::new);
    private static final String CACHE_KEY = "AutoOpened" + ".";

    /**
     * 根据传入参数获取DB中的缓存数据
     *
     * @param serverNum
     * @return
     */
    public DynamicObject getCacheData(String serverNum) {

        String finalCacheKey = CACHE_KEY + serverNum;

        TraceCache<String, DynamicObject> traceCache = THREAD_LOCAL.get();
        // 当前事务指纹未存储,重置事务指纹并清空缓存
        if (!traceCache.isCurrentTrace()) {
            traceCache.clearAndSetTraceId();
        } else if (traceCache.isCurrentTrace() && traceCache.containKey(finalCacheKey)) {
            return traceCache.get(finalCacheKey);
        }

        // 从数据库中获取对应关系
        DynamicObject cacheData = BusinessDataServiceHelper.loadSingleFromCache("er_autoopened",
                "id,servers,companynum,companyname,approvaltype,tripadminuser,orderstatusaddr,channelid,channelkeys,openedstatus,syncadminstatus,enableservers,billstatus,synctraceid,syncusertraceid",
                new QFilter[]{new QFilter("servers", "=", serverNum)});

        // 处理数据,没有获取到对应关系的时候返回空的DynamicObject
        if (cacheData == null) {
            // Because this empty object is not cached, the next call for the same server queries
            // the store again.
            return new DynamicObject(EntityMetadataCache.getDataEntityType("er_autoopened"));
        }
        THREAD_LOCAL.get().put(finalCacheKey, cacheData);
        return cacheData;
    }

    public String getInitTime(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
        return "1900-01-01 00:00:00";
    }

}
