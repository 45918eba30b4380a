// Stand-in for the host platform: before the F7 list of a filter field opens; plug-ins add filters.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final Map<String, Object> filterValues;
    private List<QFilter> qfilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName, Map<String, Object> filterValues) {
        super(source);
        this.fieldName = fieldName;
        this.filterValues = filterValues;
    }

    public String getFieldName() {
        return fieldName;
    }

    public Map<String, Object> getFilterValues() {
        return filterValues;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }

    public void setQFilters(List<QFilter> qfilters) {
        this.qfilters = qfilters;
    }
}
