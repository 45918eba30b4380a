// Stand-in for the host platform: a report's filter: the conditions the user set, and extra filters.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.Convert;
import kd.bos.orm.query.QFilter;

public class FilterInfo {
    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    /** The conditions on the given field (null when there are none). */
    public List<FilterItemInfo> getFilterItems(String propName) {
        List<FilterItemInfo> found = new ArrayList<>();
        for (FilterItemInfo i : filterItems) {
            if (propName.equals(i.getPropName())) {
                found.add(i);
            }
        }
        return found.isEmpty() ? null : found;
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo i : filterItems) {
            if (propName.equals(i.getPropName())) {
                return i;
            }
        }
        return null;
    }

    public void addFilterItem(String propName, Object value) {
        addFilterItem(propName, value, "=");
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        filterItems.add(new FilterItemInfo(propName, value, compareType));
    }

    public Object getValue(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getValue();
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : v.toString();
    }

    public long getLong(String propName) {
        Object v = getValue(propName);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return Convert.toLong(v);
    }

    public boolean getBoolean(String propName) {
        return Convert.toBoolean(getValue(propName));
    }

    public Date getDate(String propName) {
        return Convert.toDate(getValue(propName));
    }

    public DynamicObject getDynamicObject(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
