// Stand-in for the host platform: a filter panel is being set up; plug-ins see and change its filter columns.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<kd.bos.filter.FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<kd.bos.filter.FilterColumn> schemeFilterColumns = new ArrayList<>();

    public FilterContainerInitEvent(Object source) {
        super(source);
    }

    public List<kd.bos.filter.FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public List<kd.bos.filter.FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
