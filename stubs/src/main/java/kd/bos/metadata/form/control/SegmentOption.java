// Stand-in for the host platform: the metadata of one segment of a segmented control.
package kd.bos.metadata.form.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class SegmentOption {
    private String key;
    private LocaleString title;

    public void setKey(String key) {
        this.key = key;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    /** The option as control metadata: key and title. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("key", key);
        map.put("title", title == null ? null : title.getLocaleValue());
        return map;
    }
}
