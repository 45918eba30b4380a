// Stand-in for the host platform: the page cache of one page, kept in a map that the page and its background tasks
// share (each call is one atomic step, as on the host's shared cache).
package kd.bos.mvc.cache;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private final String pageId;
    private final Map<String, String> values = new LinkedHashMap<>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public synchronized String get(String key) {
        return values.get(key);
    }

    @Override
    public synchronized void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public synchronized void put(Map<String, String> map) {
        for (Map.Entry<String, String> e : map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    @Override
    public synchronized void remove(String key) {
        values.remove(key);
    }

    @Override
    public synchronized void batchRemove(List<String> keys) {
        for (String k : keys) {
            values.remove(k);
        }
    }

    @Override
    public synchronized Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }

    @Override
    public String getPageId() {
        return pageId;
    }
}
