// Stand-in for the host platform: values kept for the current thread.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public final class ThreadCache {
    private static final ThreadLocal<Map<Object, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static void put(Object key, Object value) {
        VALUES.get().put(key, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key) {
        return (T) VALUES.get().get(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object key, Supplier<T> supplier) {
        return (T) VALUES.get().computeIfAbsent(key, k -> supplier.get());
    }

    public static boolean exists(Object key) {
        return VALUES.get().containsKey(key);
    }

    public static void remove(Object key) {
        VALUES.get().remove(key);
    }

    public static void clear() {
        VALUES.get().clear();
    }
}
