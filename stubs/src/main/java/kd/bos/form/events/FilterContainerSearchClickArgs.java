// Stand-in for the host platform: the search button of a filter panel was clicked, with the values chosen.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    /** The values by filter kind ("customfilter", "schemefilter"): each a list of maps with FieldName, Compare and Value lists. */
    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues == null ? new HashMap<>() : filterValues;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
