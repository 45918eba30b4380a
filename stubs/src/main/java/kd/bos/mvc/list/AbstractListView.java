// Stand-in for the host platform: the view of a list of one entity's bills; the runner sets the selected rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.list.IListModel;
import kd.bos.list.IListView;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.datastore.MemoryStore;

public abstract class AbstractListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow current;
    private final ControlFilters controlFilters = new ControlFilters();

    public AbstractListView(FormShowParameter parameter, FormDataModel model) {
        super(parameter, model);
        // the list's own list control
        setControlType("billlistap", kd.bos.list.BillList.class);
    }

    /** Selects the stored bills with these ids, or these rows with their entry keys (the first is the current row). */
    public void select(List<Object> ids) {
        selectedRows.clear();
        for (Object id : ids) {
            ListSelectedRow row = id instanceof ListSelectedRow ? (ListSelectedRow) id : new ListSelectedRow(id);
            DynamicObject bill = MemoryStore.get(getEntityTypeId(), row.getPrimaryKeyValue());
            if (bill != null && bill.containsProperty("billno")) {
                row.setBillNo(bill.getString("billno"));
            }
            if (bill != null && bill.containsProperty("billstatus")) {
                row.setBillStatus(bill.getString("billstatus"));
            }
            selectedRows.add(row);
        }
        current = selectedRows.isEmpty() ? null : selectedRows.get(0);
    }

    /** Reloads the list rows; rows here are read from the store when asked for, so nothing is kept to reload. */
    public void refresh() {
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection copy = new ListSelectedRowCollection();
        copy.addAll(selectedRows);
        return copy;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current;
    }

    @Override
    public String getBillFormId() {
        return getEntityId();
    }

    @Override
    public String getEntityTypeId() {
        return getEntityId();
    }

    @Override
    public IListModel getListModel() {
        return new IListModel() {
            @Override
            public String getEntityId() {
                return getEntityTypeId();
            }

            @Override
            public MainEntityType getDataEntityType() {
                return EntityMetadataCache.getDataEntityType(getEntityTypeId());
            }
        };
    }

    /** The filter values of the list's filter panel (set by tests and the runner). */
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return getSelectedRows();
    }

    private final List<kd.bos.orm.query.QFilter> listFilters = new ArrayList<>();
    private String listOrderBy;

    private List<kd.bos.list.plugin.AbstractListPlugin> listPlugins() {
        List<kd.bos.list.plugin.AbstractListPlugin> found = new ArrayList<>();
        for (kd.bos.form.plugin.IFormPlugin p : getPlugins()) {
            if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                found.add((kd.bos.list.plugin.AbstractListPlugin) p);
            }
        }
        return found;
    }

    /**
     * The list loads its rows: its list control makes its data provider (beforeCreateListDataProvider, the source
     * being the list control), then setFilter lets the plug-ins add filters and an order; the rows are the stored bills
     * that meet them. Returns their ids.
     */
    public List<Object> loadRows() {
        kd.bos.form.events.BeforeCreateListDataProviderArgs provider = new kd.bos.form.events.BeforeCreateListDataProviderArgs(
                getControl("billlistap"));
        for (kd.bos.list.plugin.AbstractListPlugin p : listPlugins()) {
            p.beforeCreateListDataProvider(provider);
        }
        kd.bos.form.events.SetFilterEvent e = new kd.bos.form.events.SetFilterEvent(this, new ArrayList<>());
        for (kd.bos.list.plugin.AbstractListPlugin p : listPlugins()) {
            p.setFilter(e);
        }
        listFilters.clear();
        listFilters.addAll(e.getQFilters());
        listFilters.addAll(e.getCustomQFilters());
        if (e.getSpecialDataPermQFilter() != null) {
            listFilters.add(e.getSpecialDataPermQFilter());
        }
        listOrderBy = e.getOrderBy();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject d : MemoryStore.find(getEntityTypeId(), listFilters.toArray(new kd.bos.orm.query.QFilter[0]))) {
            ids.add(d.getPkValue());
        }
        return ids;
    }

    public List<kd.bos.orm.query.QFilter> getListFilters() {
        return listFilters;
    }

    public String getListOrderBy() {
        return listOrderBy;
    }

    /** Opens a bill of the list (new when pk is null): beforeShowBill may change its show parameter or cancel it. */
    public void showBill(Object pk) {
        kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
        bill.setFormId(getBillFormId());
        bill.setPkId(pk);
        bill.setStatus(pk == null ? kd.bos.bill.OperationStatus.ADDNEW : kd.bos.bill.OperationStatus.EDIT);
        kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(this, bill);
        for (kd.bos.list.plugin.AbstractListPlugin p : listPlugins()) {
            p.beforeShowBill(e);
        }
        if (!e.isCancel()) {
            showForm(bill);
        }
    }

    /** A row was clicked (double: the bill opens unless a plug-in cancels). */
    public void fireListRowClick(Object pk, boolean twice) {
        fireListRowClick(java.util.Collections.singletonList(pk), twice);
    }

    /** Rows were selected (several when the list allows it), the first being the one clicked. */
    public void fireListRowClick(List<Object> pks, boolean twice) {
        select(pks);
        Object pk = current.getPrimaryKeyValue();
        kd.bos.list.events.ListRowClickEvent e = new kd.bos.list.events.ListRowClickEvent(this, current);
        for (kd.bos.list.plugin.AbstractListPlugin p : listPlugins()) {
            if (twice) {
                p.listRowDoubleClick(e);
            } else {
                p.listRowClick(e);
            }
        }
        if (twice && !e.isCancel()) {
            showBill(pk);
        }
    }

    /** A hyperlink cell of a row was clicked: the bill opens unless a plug-in cancels. */
    public void fireBillListHyperLinkClick(String fieldName, Object pk) {
        select(java.util.Collections.singletonList(pk));
        kd.bos.form.events.HyperLinkClickArgs e = new kd.bos.form.events.HyperLinkClickArgs(this, fieldName, 0);
        for (kd.bos.list.plugin.AbstractListPlugin p : listPlugins()) {
            p.billListHyperLinkClick(e);
        }
        if (!e.isCancel()) {
            showBill(pk);
        }
    }

    /** A list's "new" opens an empty bill; "modify" and "view" open the current row's bill. */
    @Override
    protected kd.bos.entity.operate.result.OperationResult formOnlyOperation(String type, java.util.Map<String, Object> parameter) {
        if ("new".equals(type)) {
            showBill(null);
        } else if (("modify".equals(type) || "view".equals(type)) && current != null) {
            showBill(current.getPrimaryKeyValue());
        } else {
            return super.formOnlyOperation(type, parameter);
        }
        return new kd.bos.entity.operate.result.OperationResult();
    }

    /** A list's operation works on the selected bills, read from the store. */
    @Override
    protected DynamicObject[] operationData() {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : selectedRows.getPrimaryKeyValues()) {
            DynamicObject b = MemoryStore.get(getEntityTypeId(), id);
            if (b != null) {
                bills.add(b);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }
}
