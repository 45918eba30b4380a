/*
 * Gives each thread one shared map: get() keeps a single instance in ThreadCache under a fixed key
 * and makes it on first use. Values are stored and read by key, and the grouped get memoizes
 * supplier results in a map for each group.
 */
package kd.fi.er.business.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;
import kd.sdk.annotation.SdkDeprecated;

public class ActionLocalCache {
	private Map<String, Object> cache = new HashMap<>();

	private ActionLocalCache() {
	}

	@SdkDeprecated
	public static ActionLocalCache get() {
		String threadCacheKey = "kd.fi.er.business.utils.ActionLocalCache.get()";
		ActionLocalCache localCache = null;
		if (ThreadCache.exists(threadCacheKey)) {
			localCache = (ActionLocalCache) ThreadCache.get(threadCacheKey);
		} else {
			localCache = new ActionLocalCache();
			ThreadCache.put(threadCacheKey, localCache);
		}
		return localCache;
	}

	@SdkDeprecated
	public void put(String key, Object value) {
		cache.put(key, value);
	}

	public Object get(String key) {
		return cache.get(key);
	}
	
	@SdkDeprecated
	public Object getDefaultIfNull(String key, Object defaultValue) {
		Object value = cache.get(key);
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * 按分组缓存 supplier 的结果，null 结果也会被缓存
	 */
	@SdkDeprecated
	@SuppressWarnings("unchecked")
	public <T> T get(String group, Object key, Supplier<T> supplier) {
		Object value = null;
		// A null key bypasses the cache, so the supplier runs on every such call.
		if (key == null) {
			return supplier.get();
		}
		Map<Object, Object> map = (Map<Object, Object>) cache.get(group);
		if (map == null) {
			map = new HashMap<>();
			cache.put(group, map);
		}
		value = map.get(key);
		if (value == null) {
			value = supplier.get();
			if (value == null) {
				// A sentinel marks a cached null, so a later call does not run the supplier again;
				// it is turned back into null before return.
				value = ErConstants.NULL_OBJECT;
			}
			map.put(key, value);
		}
		if (ErConstants.NULL_OBJECT == value) {
			value = null;
		}
		return (T) value;
	}

}
