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

    private final Map<String, Map<String, Object>> hashes = new ConcurrentHashMap<>();

    /** The keys and their values held now. */
    Map<String, Object> contents() {
        return new java.util.TreeMap<>(values);
    }

    void clear() {
        values.clear();
        hashes.clear();
    }

    /** Puts a field of the hash kept under type. */
    public void put(String type, String key, String value) {
        hashes.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
    }

    /** A field of the hash kept under type, null when absent. */
    @SuppressWarnings("unchecked")
    public <T> T get(String type, String key) {
        Map<String, Object> hash = hashes.get(type);
        return hash == null ? null : (T) hash.get(key);
    }

    /** Removes fields of the hash kept under type. */
    public void remove(String type, String[] keys) {
        Map<String, Object> hash = hashes.get(type);
        if (hash != null) {
            for (String k : keys) {
                hash.remove(k);
            }
        }
    }

    /** The fields of the hash kept under type that start with the prefix. */
    public java.util.List<String> getKeysWithPrefix(String type, String prefix) {
        java.util.List<String> keys = new java.util.ArrayList<>();
        Map<String, Object> hash = hashes.get(type);
        if (hash != null) {
            for (String k : hash.keySet()) {
                if (k.startsWith(prefix)) {
                    keys.add(k);
                }
            }
        }
        return keys;
    }

    /** A binary field of the hash kept under type, null when absent. */
    public byte[] hget(String type, byte[] field) {
        return get(type, binaryKey(field));
    }

    /** Puts a binary field of the hash kept under type. */
    public void hset(String type, byte[] field, byte[] value, int timeoutSeconds) {
        hashes.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(binaryKey(field), value);
    }

    private static String binaryKey(byte[] field) {
        return "bin:" + java.util.Base64.getEncoder().encodeToString(field);
    }
}
