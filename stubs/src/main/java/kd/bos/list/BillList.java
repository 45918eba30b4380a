// Stand-in for the host platform: the list control of a list form, or a list of bills inside a form (of the bill type it
// is declared with); its rows are the stored bills of that entity that pass its filters.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final ListFilterParameter queryFilterParameter = new ListFilterParameter();
    private QFilter filter;
    private String billFormId;
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();

    private String entityId() {
        if (billFormId != null) {
            return billFormId;
        }
        return view instanceof IListView ? ((IListView) view).getEntityTypeId() : (view == null ? null : view.getEntityId());
    }

    /** A list of bills inside a form (not the list of a list form). */
    private boolean inForm() {
        return billFormId != null || !(view instanceof IListView);
    }

    /** The bill type a list inside a form shows (from the form's declaration). */
    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return entityId();
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId());
    }

    public void addSetFilterListener(SetFilterListener listener) {
        addListener(listener);
    }

    /** The rows selected: in the list view, or (a list inside a form) those chosen in the list itself. */
    public ListSelectedRowCollection getSelectedRows() {
        if (!inForm()) {
            return ((IListView) view).getSelectedRows();
        }
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selected);
        return copy;
    }

    /** The user picks the rows of these bills (a list inside a form). */
    public void select(List<Object> ids) {
        selected.clear();
        for (ListSelectedRow row : getCurrentListAllRowCollection()) {
            if (ids.contains(row.getPrimaryKeyValue())) {
                selected.add(row);
            }
        }
    }

    /** The primary key of the current row, or null. */
    public Object getFocusRowPkId() {
        ListSelectedRow row = !inForm() ? ((IListView) view).getCurrentSelectedRowInfo()
                : selected.isEmpty() ? null : selected.get(0);
        return row == null ? null : row.getPrimaryKeyValue();
    }

    /** The filters the list loads with: its own, its query parameter's and those its setFilter listeners add. */
    public List<QFilter> loadFilters() {
        List<QFilter> filters = new ArrayList<>(queryFilterParameter.getQFilters());
        if (filter != null) {
            filters.add(filter);
        }
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>());
        for (SetFilterListener l : getListeners(SetFilterListener.class)) {
            l.setFilter(e);
        }
        filters.addAll(e.getQFilters());
        filters.addAll(e.getCustomQFilters());
        return filters;
    }

    /** All bills the list shows: the stored bills of the entity that pass the list's filters, each with its row key. */
    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (DynamicObject bill : MemoryStore.find(entityId(), loadFilters().toArray(new QFilter[0]))) {
            ListSelectedRow row = new ListSelectedRow(bill.getPkValue());
            if (bill.containsProperty("billno")) {
                row.setBillNo(bill.getString("billno"));
            }
            if (bill.containsProperty("billstatus")) {
                row.setBillStatus(bill.getString("billstatus"));
            }
            row.setRowKey(rows.size());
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

    /** Selects rows by their row keys (in a list inside a form, they become its selection). */
    public void selectRows(int[] rows) {
        record("selectRows", rows == null ? new int[0] : rows.clone());
        if (inForm() && rows != null) {
            List<Object> ids = new ArrayList<>();
            for (ListSelectedRow row : getCurrentListAllRowCollection()) {
                for (int r : rows) {
                    if (row.getRowKey() == r) {
                        ids.add(row.getPrimaryKeyValue());
                    }
                }
            }
            select(ids);
        }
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
