// Stand-in for the host platform: the log of a batch import: messages per row.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {
    private final List<Map<String, Object>> entries = new ArrayList<>();

    public ImportLogger log(Integer rowIndex, String message) {
        return add("log", rowIndex, message);
    }

    public ImportLogger fail() {
        return add("fail", null, null);
    }

    public ImportLogger info(String message) {
        return add("info", null, message);
    }

    private ImportLogger add(String kind, Integer row, String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", kind);
        m.put("row", row);
        m.put("message", message);
        entries.add(m);
        return this;
    }

    public List<Map<String, Object>> getEntries() {
        return entries;
    }
}
