/*
 * Holds an in-memory map tagged with the trace ID of the request that filled it, so a caller can
 * tell whether the entries belong to the current request. clearAndSetTraceId empties the map and
 * records the current trace ID. isCurrentTrace compares the stored ID with the current one.
 * Calling isCurrentTrace before reading, and resetting when it returns false, keeps entries from
 * one trace out of another. The map is a plain HashMap with no locking.
 */
package kd.fi.er.business.cache;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Maps;

/**
 * 与Trace关联的缓存，记录所属的traceId，可用于判断缓存是否属于当前Trace。
 */
public class TraceCache<K,V> {

    private String traceId;

    private Map<K, V> cache = Maps.newHashMap();

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Map<K, V> getCache() {
        return cache;
    }

    public void setCache(Map<K, V> cache) {
        // Replaces the map reference but leaves traceId as it was.
        this.cache = cache;
    }

    @SdkDeprecated
    public void clearAndSetTraceId(){
        this.cache.clear();
        this.traceId = RequestContext.get().getTraceId();
    }

    @SdkDeprecated
    public boolean containKey(K k){
        return this.cache.containsKey(k);
    }

    @SdkDeprecated
    public void put(K k, V v){
        this.cache.put(k,v);
    }

    @SdkDeprecated
    public V get(K k){
        return this.cache.get(k);
    }

    @SdkDeprecated
    public boolean isCurrentTrace(){
        // StringUtils.equals accepts nulls. Before the first reset traceId is null, so this
        // returns false unless the current trace ID is also null.
        return StringUtils.equals(this.traceId, RequestContext.get().getTraceId());
    }
}
