// Stand-in for the host platform: a shared cache, here a map in this process.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
    }

    public void put(String key, String value, int timeout, java.util.concurrent.TimeUnit unit) {
        values.put(key, value);
    }

    /** Appends the values to the list kept under the key. */
    @SuppressWarnings("unchecked")
    public synchronized void addList(String key, String[] items, int timeoutSeconds) {
        java.util.List<String> list = (java.util.List<String>) values.computeIfAbsent(key, k -> new java.util.concurrent.CopyOnWriteArrayList<String>());
        list.addAll(java.util.Arrays.asList(items));
    }

    /** The list kept under the key, empty when there is none. */
    @SuppressWarnings("unchecked")
    public String[] getList(String key) {
        Object list = values.get(key);
        return list instanceof java.util.List ? ((java.util.List<String>) list).toArray(new String[0]) : new String[0];
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void remove(String... keys) {
        for (String k : keys) {
            values.remove(k);
        }
    }
}
