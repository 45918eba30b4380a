// Stand-in for the host platform: the list control of a list form; its rows are the bills of the view's entity in the store.
package kd.bos.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterListener;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final ListFilterParameter queryFilterParameter = new ListFilterParameter();
    private QFilter filter;

    private String entityId() {
        return view instanceof IListView ? ((IListView) view).getEntityTypeId() : (view == null ? null : view.getEntityId());
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId());
    }

    public void addSetFilterListener(SetFilterListener listener) {
        addListener(listener);
    }

    /** The rows selected in the list view. */
    public ListSelectedRowCollection getSelectedRows() {
        return view instanceof IListView ? ((IListView) view).getSelectedRows() : new ListSelectedRowCollection();
    }

    /** The primary key of the current row, or null. */
    public Object getFocusRowPkId() {
        ListSelectedRow row = view instanceof IListView ? ((IListView) view).getCurrentSelectedRowInfo() : null;
        return row == null ? null : row.getPrimaryKeyValue();
    }

    /** All bills the list shows: the stored bills of the entity that pass the list's filters. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        List<QFilter> filters = new java.util.ArrayList<>(queryFilterParameter.getQFilters());
        if (filter != null) {
            filters.add(filter);
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject bill : MemoryStore.find(entityId(), filters.toArray(new QFilter[0]))) {
            ListSelectedRow row = new ListSelectedRow(bill.getPkValue());
            if (bill.containsProperty("billno")) {
                row.setBillNo(bill.getString("billno"));
            }
            rows.add(row);
        }
        return rows;
    }

    public ListFilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
        record("filter", filter == null ? null : filter.toString());
    }

    public void selectRows(int[] rows) {
        record("selectRows", rows == null ? new int[0] : rows.clone());
    }

    public void refresh() {
        record("refresh", Boolean.TRUE);
    }

    public void refreshData() {
        record("refreshData", Boolean.TRUE);
    }

    /** The bill entity the list shows. */
    public String getEntityId() {
        return entityId();
    }
}
