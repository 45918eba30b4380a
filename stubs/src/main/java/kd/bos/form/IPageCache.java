// Stand-in for the host platform: a form's page cache, text values by key for the life of the page.
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);

    void batchRemove(List<String> keys);

    Map<String, String> getAll();

    String getPageId();
}
