// Stand-in for the host platform: the filter values a list's filter panel holds, by field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {
    private final Map<String, List<Object>> filters = new HashMap<>();

    /** The values chosen for the field, or null when the field is not filtered. */
    public List<Object> getFilter(String fieldName) {
        List<Object> values = filters.get(fieldName);
        return values == null ? null : new ArrayList<>(values);
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values);
    }
}
