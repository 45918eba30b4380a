// Stand-in for the host platform: per-app caches, kept in memory with their time-outs.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppCache {
    private static final Map<String, MemoryAppCache> CACHES = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new MemoryAppCache());
    }

    /** What every app's cache holds now, by app id and key. */
    public static Map<String, Map<String, Object>> contents() {
        Map<String, Map<String, Object>> all = new java.util.TreeMap<>();
        for (Map.Entry<String, MemoryAppCache> e : CACHES.entrySet()) {
            synchronized (e.getValue().values) {
                if (!e.getValue().values.isEmpty()) {
                    all.put(e.getKey(), new java.util.TreeMap<>(e.getValue().values));
                }
            }
        }
        return all;
    }

    /** Empties every app's cache. */
    public static void clear() {
        CACHES.clear();
    }

    private static final class MemoryAppCache implements IAppCache {
        private final Map<String, Object> values = java.util.Collections.synchronizedMap(new java.util.HashMap<>());
        private final Map<String, Long> expiries = java.util.Collections.synchronizedMap(new java.util.HashMap<>());

        @Override
        public <T> T get(String key, Class<T> type) {
            Long expiry = expiries.get(key);
            if (expiry != null && expiry < System.currentTimeMillis()) {
                remove(key);
                return null;
            }
            return type.cast(values.get(key));
        }

        @Override
        public void put(String key, Object value) {
            expiries.remove(key);
            values.put(key, value);
        }

        @Override
        public void put(String key, Object value, int timeoutSeconds) {
            values.put(key, value);
            expiries.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
            expiries.remove(key);
        }
    }
}
