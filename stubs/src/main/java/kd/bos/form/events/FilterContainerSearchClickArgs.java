// Stand-in for the host platform: the search button of a filter panel was clicked, with the values chosen.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> filterValues;

    public FilterContainerSearchClickArgs(Object source, Map<String, Object> filterValues) {
        super(source);
        this.filterValues = filterValues == null ? new HashMap<>() : filterValues;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }
}
