// Stand-in for the host platform: the runner's part for the screen events of lists inside forms, trees, list boxes,
// segmented controls and progress bars, the data a list picker hands back, and the controls a form declares.
package kd.bos.stub.runner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.datastore.MemoryStore;

final class ScreenEvents {
    /** How often the page polls a progress bar still started once no background task is left. */
    private static final int IDLE_POLLS = 50;

    private ScreenEvents() {
    }

    /**
     * "controls": key to control class (full or simple name), or {"type", "billFormId"} for a list of bills inside the
     * form, with the bill type it shows.
     */
    static void declareControls(FormView view, JSONObject controls) {
        if (controls == null) {
            return;
        }
        for (String key : controls.keySet()) {
            Object c = controls.get(key);
            if (c instanceof JSONObject) {
                view.setControlType(key, Runner.controlClass(((JSONObject) c).getString("type")));
                if (((JSONObject) c).getString("billFormId") != null) {
                    view.setListBillType(key, ((JSONObject) c).getString("billFormId"));
                }
            } else {
                view.setControlType(key, Runner.controlClass(String.valueOf(c)));
            }
        }
    }

    /** "gridRows" of the parent: grid key to its selected rows, the first being the focus row. */
    static void selectGridRows(FormView view, JSONObject gridRows) {
        if (gridRows == null) {
            return;
        }
        for (String key : gridRows.keySet()) {
            int[] rows = gridRows.getJSONArray(key).toJavaList(Integer.class).stream().mapToInt(Integer::intValue).toArray();
            AbstractGrid grid = view.getControl(key);
            grid.selectRows(rows, rows.length == 0 ? -1 : rows[0]);
            if (rows.length > 0 && view.getModel().getProperty(key) != null) {
                view.getModel().setEntryCurrentRowIndex(key, rows[0]);
            }
        }
    }

    /** After an event the page polls its started progress bars until they stop. */
    static void poll(FormView view) {
        try {
            view.pollProgress(IDLE_POLLS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * What a closed form hands back: a list picker (a list opened with that call-back) returns its selected rows
     * (ids, or objects with primaryKeyValue and entryPrimaryKeyValue) as a ListSelectedRowCollection; an object with
     * "@class" is an object of that class with the other values; in an object, a field that the form opened with
     * that call-back declares "integer" is an Integer.
     */
    static Object returnData(FormView view, String actionId, Object data) {
        if (data instanceof JSONObject && ((JSONObject) data).containsKey("@class")) {
            JSONObject values = new JSONObject((JSONObject) data);
            try {
                Class<?> type = Class.forName(String.valueOf(values.remove("@class")), true, Thread.currentThread().getContextClassLoader());
                return values.toJavaObject(type);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no class " + ((JSONObject) data).get("@class"), e);
            }
        }
        ListShowParameter picker = null;
        FormShowParameter opened = null;
        for (FormShowParameter f : view.getOpenedForms()) {
            if (f.getCloseCallBack() != null && actionId != null && actionId.equals(f.getCloseCallBack().getActionId())) {
                opened = f;
                picker = f instanceof ListShowParameter ? (ListShowParameter) f : null;
            }
        }
        Object values = data instanceof JSONObject ? JsonData.java(data) : null;
        if (opened != null && opened.getFormId() != null && values instanceof Map) {
            DynamicObjectType form = EntityMetadataCache.getDataEntityType(opened.getFormId());
            for (Map.Entry<Object, Object> v : ((Map<Object, Object>) values).entrySet()) {
                if (form.getProperties().get(String.valueOf(v.getKey())) instanceof IntegerProp && v.getValue() instanceof Number) {
                    v.setValue(((Number) v.getValue()).intValue());
                }
            }
            return values;
        }
        if (picker == null || !(data instanceof List)) {
            return data;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object o : (List<?>) data) {
            JSONObject r = o instanceof JSONObject ? (JSONObject) o : new JSONObject();
            ListSelectedRow row = new ListSelectedRow(JsonData.value(o instanceof JSONObject ? r.get("primaryKeyValue") : o));
            row.setEntryPrimaryKeyValue(JsonData.value(r.get("entryPrimaryKeyValue")));
            DynamicObject bill = picker.getBillFormId() == null ? null : MemoryStore.get(picker.getBillFormId(), row.getPrimaryKeyValue());
            if (bill != null && bill.containsProperty("name")) {
                row.setName(String.valueOf(bill.get("name")));
            }
            if (bill != null && bill.containsProperty("billno")) {
                row.setBillNo(bill.getString("billno"));
            }
            row.setRowKey(rows.size());
            rows.add(row);
        }
        return rows;
    }

    /** A list row given as its id, or as {primaryKeyValue, entryPrimaryKeyValue}: a row of that entry row. */
    static Object listRow(Object given) {
        if (!(given instanceof JSONObject)) {
            return JsonData.value(given);
        }
        ListSelectedRow row = new ListSelectedRow(JsonData.value(((JSONObject) given).get("primaryKeyValue")));
        row.setEntryPrimaryKeyValue(JsonData.value(((JSONObject) given).get("entryPrimaryKeyValue")));
        return row;
    }

    /** The events of lists inside forms, trees, list boxes, mobile search boxes and segmented controls. */
    static Object fire(FormView view, JSONObject e) {
        String type = e.getString("type");
        Control c = e.getString("key") == null ? null : view.getControl(e.getString("key"));
        switch (type) {
            case "listRowClick":
            case "listRowDoubleClick":
                // rows picked in a list: several ("ids") or one ("id"); "key": a list inside the form
                List<Object> ids = new ArrayList<>();
                for (Object id : e.getJSONArray("ids") == null ? java.util.Collections.singletonList(e.get("id")) : e.getJSONArray("ids")) {
                    ids.add(listRow(id));
                }
                if (c instanceof BillList) {
                    ids.replaceAll(id -> id instanceof ListSelectedRow ? ((ListSelectedRow) id).getPrimaryKeyValue() : id);
                    ((BillList) c).select(ids);
                } else {
                    ((AbstractListView) view).fireListRowClick(ids, "listRowDoubleClick".equals(type));
                }
                return null;
            case "treeNodeCheck":
                List<TreeNode> nodes = new ArrayList<>();
                for (Object id : e.getJSONArray("nodes")) {
                    nodes.add(new TreeNode(null, String.valueOf(id), null));
                }
                ((TreeView) c).checkNodes(nodes);
                return null;
            case "listboxClick":
                for (kd.bos.form.control.events.ListboxClickListener l : c.getListeners(kd.bos.form.control.events.ListboxClickListener.class)) {
                    l.listboxClick(new kd.bos.form.control.events.ListboxEvent(c, e.getString("item")));
                }
                return null;
            case "mobileSearch":
                for (kd.bos.form.control.events.MobileSearchTextChangeListener l
                        : c.getListeners(kd.bos.form.control.events.MobileSearchTextChangeListener.class)) {
                    l.click(new kd.bos.form.control.events.MobileSearchTextChangeEvent(c, e.getString("text")));
                }
                return null;
            case "segmentedControlSelected":
                for (kd.bos.form.control.events.SegmentedControlSelectListener l
                        : c.getListeners(kd.bos.form.control.events.SegmentedControlSelectListener.class)) {
                    l.segmentedControlSelected(new kd.bos.form.control.events.SegmentedControlSelectEvent(c, e.getString("segment")));
                }
                return null;
            default:
                throw new IllegalArgumentException("unknown event type: " + type);
        }
    }

    /** "lists": each list of bills inside the form, with the filters it loads with and its rows' ids. */
    static void printLists(FormView view, JSONObject out) {
        JSONObject lists = new JSONObject(true);
        for (Map.Entry<String, Control> c : new ArrayList<>(view.getControls().entrySet())) {
            if (c.getValue() instanceof BillList) {
                BillList list = (BillList) c.getValue();
                JSONObject l = new JSONObject(true);
                l.put("billFormId", list.getBillFormId());
                l.put("filters", JsonData.plain(list.loadFilters()));
                JSONArray rows = new JSONArray();
                for (ListSelectedRow r : list.getCurrentListAllRowCollection()) {
                    rows.add(JsonData.plain(r.getPrimaryKeyValue()));
                }
                l.put("rows", rows);
                lists.put(c.getKey(), l);
            }
        }
        if (!lists.isEmpty()) {
            out.put("lists", lists);
        }
    }

    /** A tree as JSON: id, text and children. */
    static JSONObject tree(TreeNode node) {
        JSONObject o = new JSONObject(true);
        o.put("id", node.getId());
        o.put("text", node.getText());
        if (node.getChildren() != null) {
            JSONArray children = new JSONArray();
            for (TreeNode n : node.getChildren()) {
                children.add(tree(n));
            }
            o.put("children", children);
        }
        return o;
    }

    /** The report's rows as its grid shows them: a cell that a plug-in's packageData formatted holds that value. */
    static JSONArray reportRows(FormView view, Object rows) {
        JSONArray a = (JSONArray) JsonData.plain(rows);
        Control c = view.getControls().get("reportlistap");
        for (int i = 0; c instanceof kd.bos.report.ReportList && i < a.size(); i++) {
            for (Map.Entry<String, Object> cell : ((kd.bos.report.ReportList) c).getShownValues(i).entrySet()) {
                a.getJSONObject(i).put(cell.getKey(), JsonData.plain(cell.getValue()));
            }
        }
        return a;
    }

    /** The columns of the report list after the query: field keys, with a mark for those shown as links. */
    static JSONArray columns(FormView view) {
        JSONArray a = new JSONArray();
        Control c = view.getControls().get("reportlistap");
        if (c instanceof kd.bos.report.ReportList) {
            for (kd.bos.entity.report.AbstractReportColumn col : ((kd.bos.report.ReportList) c).getColumns()) {
                a.add(col.isHyperlink() ? col.getFieldKey() + " (link)" : col.getFieldKey());
            }
        }
        return a;
    }
}
