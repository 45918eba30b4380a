// Stand-in for the host platform: a form on screen: its model, plug-ins, controls and page cache. It raises the plug-ins'
// events as the host does and records what the form showed (messages, notifications, opened forms, closing).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.SubmitAndNew;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.operate.botp.Draw;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.runner.OperationRegistry;

public class FormView implements IFormView {
    private static final AtomicLong PAGE_IDS = new AtomicLong();
    /** Operation types that run through the operation service (others are form-only). */
    private static final List<String> ENTITY_OPERATIONS = java.util.Arrays.asList("save", "submit", "submitandnew",
            "audit", "unaudit", "unsubmit", "delete", "saveandnew");

    private final FormShowParameter formShowParameter;
    private final String pageId;
    protected final FormDataModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Class<? extends Control>> controlTypes = new LinkedHashMap<>();
    private final Map<String, Object> services = new LinkedHashMap<>();
    private IFormView parentView;

    // what the form showed
    private final List<Map<String, Object>> shown = new ArrayList<>();
    private final List<FormShowParameter> openedForms = new ArrayList<>();
    private final Map<String, Object> visible = new LinkedHashMap<>();
    private final Map<String, Object> enable = new LinkedHashMap<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private final List<Map<String, Object>> operations = new ArrayList<>();
    private boolean closed;
    private Object returnData;
    private boolean returnDataSet;

    public FormView(FormShowParameter formShowParameter, FormDataModel model) {
        this.formShowParameter = formShowParameter == null ? new FormShowParameter() : formShowParameter;
        String id = this.formShowParameter.getPageId();
        this.pageId = id == null ? "page" + PAGE_IDS.incrementAndGet() : id;
        this.formShowParameter.setPageId(pageId);
        this.model = model;
        this.pageCache = new PageCache(pageId);
        model.setPlugins(plugins);
        SessionManager.getCurrent().put(pageId, this);
        putService(IFormController.class, (IFormController) this::loadData);
        putService(kd.bos.form.plugin.FormViewPluginProxy.class, new kd.bos.form.plugin.FormViewPluginProxy(plugins));
        putService(kd.bos.form.IClientViewProxy.class, new ClientViewProxy());
    }

    /**
     * What the form controller's loadData does: for a bill already in the store, afterLoadData; else createNewData
     * and afterCreateNewData. The binding events are left to the caller.
     */
    private void loadData() {
        EventObject e = new EventObject(this);
        Object pk = model.getDataEntity().getPkValue();
        String entity = model.getDataEntity().getDataEntityType().getName();
        if (pk != null && kd.bos.orm.datastore.MemoryStore.get(entity, pk) != null) {
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.afterLoadData(e);
            }
            return;
        }
        createNewData(e);
    }

    /**
     * Makes new data as the host's model does: while the model initialises (values set then raise no change events),
     * a declared base-data createorg takes the current org (the host's base-data template) and a declared creator the
     * current user, then the plug-ins' createNewData, the entries' declared empty rows and afterCreateNewData.
     */
    private void createNewData(EventObject e) {
        model.beginInit();
        try {
            if (model.getProperty("createorg") instanceof DynamicComplexProperty && model.getValue("createorg") == null) {
                model.setValue("createorg", kd.bos.context.RequestContext.get().getOrgId());
            }
            if (model.getProperty("creator") instanceof DynamicComplexProperty && model.getValue("creator") == null) {
                model.setValue("creator", kd.bos.context.RequestContext.get().getCurrUserId());
            }
            BizDataEventArgs biz = new BizDataEventArgs(this);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.createNewData(biz);
            }
            if (biz.getDataEntity() instanceof DynamicObject) {
                model.setDataEntity((DynamicObject) biz.getDataEntity());
            }
            for (IDataEntityProperty p : model.getDataEntityType().getProperties()) {
                if (p instanceof kd.bos.entity.property.EntryProp) {
                    kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getDataEntity().getDynamicObjectCollection(p.getName());
                    while (rows.size() < ((kd.bos.entity.property.EntryProp) p).getNewRows()) {
                        rows.addNew();
                    }
                }
            }
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.afterCreateNewData(e);
            }
        } finally {
            model.endInit();
        }
    }

    // ---- set-up by the runner ----

    /** Adds a plug-in; the control kinds its class casts getControl to are taken as the form's (unless declared). */
    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
        for (Map.Entry<String, Class<? extends Control>> e : kd.bos.stub.runner.ControlTypes.of(plugin.getClass()).entrySet()) {
            String key = known(e.getKey());
            if (!controlTypes.containsKey(key)) {
                controlTypes.put(key, e.getValue());
                controls.remove(key);
            }
        }
    }

    public List<IFormPlugin> getPlugins() {
        return plugins;
    }

    /** The kinds of controls declared so far, by key. */
    protected Map<String, Class<? extends Control>> getControlTypes() {
        return controlTypes;
    }

    /** Declares the kind of control a key stands for (a plug-in casts getControl to it). */
    public void setControlType(String key, Class<? extends Control> type) {
        key = known(key);
        controlTypes.put(key, type);
        controls.remove(key);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
        formShowParameter.setParentPageId(parentView == null ? null : parentView.getPageId());
    }

    /** Makes a service available to getService (e.g. a client proxy). */
    public void putService(Class<?> type, Object service) {
        services.put(type.getName(), service);
    }

    // ---- opening ----

    /**
     * Opens the form as the host does: preOpenForm, initialize, createNewData, then afterCreateNewData for a new bill or
     * afterLoadData for a stored one; registerListener then runs on the page's data (listeners read the values they
     * filter by), then beforeBindData, afterBindData.
     */
    public boolean open(boolean loaded) {
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(formShowParameter, formShowParameter);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            record("openCancelled", pre.getCancelMessage());
            if (pre.getCancelFormShowParameter() != null) {
                record("openInstead", pre.getCancelFormShowParameter());
            }
            return false;
        }
        EventObject e = new EventObject(this);
        loadCustomControlMetas();
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.initialize();
        }
        afterInitialize();
        fireGetEntityType();
        if (loaded) {
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.afterLoadData(e);
            }
        } else {
            createNewData(e);
        }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.registerListener(e);
        }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeBindData(e);
        }
        bindControls();
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterBindData(e);
        }
        return true;
    }

    /**
     * A later request of the open page (an event after the opening): the host makes the page's controls and plug-ins
     * anew, so the listeners of the last request are gone and the plug-ins initialize and register theirs again on
     * the page's data.
     */
    public void newRequest() {
        for (Control c : controls.values()) {
            c.clearListeners();
        }
        EventObject e = new EventObject(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.initialize();
        }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.registerListener(e);
        }
    }

    /** What a kind of view does once its plug-ins are initialized (a tree list initializes its tree). */
    protected void afterInitialize() {
    }

    /** The controls bind their data, between beforeBindData and afterBindData (a report's filter panel, a tree). */
    protected void bindControls() {
    }

    /**
     * The page polls each started progress bar: its progress listeners are asked (onProgress) and the bar shows the
     * progress they give, until no bar is started, as the host's page does while it is open; once no background task
     * (ThreadService) is left, a bar still started after the given polls never stops. Returns true when all stopped.
     */
    public boolean pollProgress(int idlePolls) throws InterruptedException {
        int idle = 0;
        while (true) {
            boolean running = false;
            for (Control c : new ArrayList<>(controls.values())) {
                if (c instanceof kd.bos.form.control.ProgressBar && ((kd.bos.form.control.ProgressBar) c).isStarted()) {
                    running = true;
                    kd.bos.form.control.events.ProgressEvent pe = new kd.bos.form.control.events.ProgressEvent(c);
                    for (kd.bos.form.control.events.ProgresssListener l : c.getListeners(kd.bos.form.control.events.ProgresssListener.class)) {
                        l.onProgress(pe);
                    }
                    c.getState().put("percent", pe.getProgress());
                }
            }
            idle = kd.bos.ext.fi.thread.ThreadService.awaitIdle(0) ? idle + 1 : 0;
            if (!running || idle > idlePolls) {
                return !running;
            }
            Thread.sleep(20);
        }
    }

    private final List<Map<String, Object>> customControlMetas = new ArrayList<>();

    /** The metadata of controls the plug-ins made at run time (loadCustomControlMetas). */
    public List<Map<String, Object>> getCustomControlMetas() {
        return customControlMetas;
    }

    /** As the host builds the page: the plug-ins may add controls made at run time (the source is the show parameter). */
    private void loadCustomControlMetas() {
        kd.bos.form.events.LoadCustomControlMetasArgs args = new kd.bos.form.events.LoadCustomControlMetasArgs(formShowParameter);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                ((kd.bos.form.plugin.AbstractFormPlugin) p).loadCustomControlMetas(args);
            }
        }
        customControlMetas.addAll(args.getItems());
    }

    /**
     * As the host makes the data model: the plug-ins may hand a changed copy of the entity type (getEntityType);
     * the model's data then takes that type, its values copied over.
     */
    private void fireGetEntityType() {
        kd.bos.entity.MainEntityType original = model.getDataEntityType();
        if (original == null) {
            return;
        }
        kd.bos.entity.datamodel.events.GetEntityTypeEventArgs args = new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs(this, original);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                ((kd.bos.form.plugin.AbstractFormPlugin) p).getEntityType(args);
            }
        }
        kd.bos.entity.MainEntityType changed = args.getNewEntityType();
        if (changed == null || changed == original) {
            return;
        }
        DynamicObject old = model.getDataEntity();
        DynamicObject retyped = new DynamicObject(changed);
        for (kd.bos.dataentity.metadata.IDataEntityProperty prop : old.getDataEntityType().getProperties()) {
            if (changed.getProperties().containsKey(prop.getName())) {
                retyped.set(prop.getName(), old.get(prop.getName()));
            }
        }
        model.setDataEntity(retyped);
    }

    // ---- the events the runner fires ----

    public void fireClick(String key) {
        Control c = getControl(key);
        for (ClickListener l : c.getListeners(ClickListener.class)) {
            BeforeClickEvent before = new BeforeClickEvent(c);
            l.beforeClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        for (ClickListener l : c.getListeners(ClickListener.class)) {
            l.click(new EventObject(c));
        }
    }

    /** An item of a toolbar was clicked; an item bound to an operation then runs it. */
    public OperationResult fireItemClick(String key, String itemKey, String operationKey) {
        Control c = getControl(key);
        List<ItemClickListener> listeners = new ArrayList<>(c.getListeners(ItemClickListener.class));
        if (itemKey != null && !itemKey.equals(key)) {
            for (ItemClickListener l : getControl(itemKey).getListeners(ItemClickListener.class)) {
                if (!listeners.contains(l)) {
                    listeners.add(l);
                }
            }
        }
        for (ItemClickListener l : listeners) {
            BeforeItemClickEvent before = new BeforeItemClickEvent(c, itemKey, operationKey);
            l.beforeItemClick(before);
            if (before.isCancel()) {
                return null;
            }
        }
        for (ItemClickListener l : listeners) {
            l.itemClick(new ItemClickEvent(c, itemKey, operationKey));
        }
        return operationKey == null || operationKey.isEmpty() ? null : invokeOperation(operationKey);
    }

    public void fireHyperLinkClick(String key, String fieldName, int row) {
        Control c = getControl(key);
        if (c instanceof EntryGrid) {
            ((EntryGrid) c).setFocus(row, fieldName);
            model.setEntryCurrentRowIndex(key, row);
        }
        Object rowData = c instanceof kd.bos.report.ReportList
                ? ((kd.bos.report.ReportList) c).getReportModel().getRowData(row) : null;
        for (HyperLinkClickListener l : c.getListeners(HyperLinkClickListener.class)) {
            l.hyperLinkClick(new HyperLinkClickEvent(c, fieldName, row, rowData));
        }
    }

    /** A row of a grid was clicked; rows: all rows then selected (several when the grid allows it), else the row. */
    public void fireRowClick(String key, int row, int[] rows) {
        Control c = getControl(key);
        if (c instanceof EntryGrid) {
            ((EntryGrid) c).selectRows(rows == null ? new int[] {row} : rows, row);
            model.setEntryCurrentRowIndex(key, row);
        }
        for (RowClickEventListener l : c.getListeners(RowClickEventListener.class)) {
            l.entryRowClick(new RowClickEvent(c, row));
        }
    }

    public void fireTabSelected(String key, String tabKey) {
        Control c = getControl(key);
        if (c instanceof Tab) {
            ((Tab) c).activeTab(tabKey);
        }
        for (TabSelectListener l : c.getListeners(TabSelectListener.class)) {
            l.tabSelected(new TabSelectEvent(c, tabKey));
        }
    }

    /**
     * The F7 button of a base-data field was pressed: beforeF7Select may change or cancel the selection list; if it
     * opens, it is recorded as an opened form. When rows were chosen (ids), the field takes the first and afterF7Select
     * follows.
     */
    public void fireF7Select(String fieldKey, int row, List<Object> selectedIds) {
        Control c = getControl(fieldKey);
        ListShowParameter list = new ListShowParameter();
        list.setFormId("bos_listf7");
        IDataEntityProperty prop = model.getProperty(fieldKey);
        if (prop instanceof DynamicComplexProperty && ((DynamicComplexProperty) prop).getComplexType() != null) {
            list.setBillFormId(((DynamicComplexProperty) prop).getComplexType().getName());
        }
        list.setLookUp(true);
        // a multi-value base data field picks several rows
        list.setMultiSelect(c instanceof kd.bos.form.field.MulBasedataEdit);
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(c, row, list);
        for (BeforeF7SelectListener l : c.getListeners(BeforeF7SelectListener.class)) {
            l.beforeF7Select(before);
            if (before.isCancel()) {
                return;
            }
        }
        showForm(before.getFormShowParameter());
        if (selectedIds == null || selectedIds.isEmpty()) {
            return;
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object id : selectedIds) {
            rows.add(new ListSelectedRow(id));
        }
        model.setValue(fieldKey, selectedIds.get(0), row);
        AfterF7SelectEvent after = new AfterF7SelectEvent(c, rows, new ArrayList<>());
        for (AfterF7SelectListener l : c.getListeners(AfterF7SelectListener.class)) {
            l.afterF7Select(after);
        }
    }

    /**
     * The report is queried from its filter panel: filterContainerSearchClick with the given items as the panel's
     * values, beforeQuery on the report plug-ins with their query parameter (its filter set from the given items), the
     * query plug-in's query, afterQuery; the report list then shows the rows (shaped as the host gives them: a column
     * read from a base-data field holds the base-data objects): its columns (one per field of the rows, keyed
     * in lower case) pass afterCreateColumn and the rows processRowData. Returns the rows.
     */
    public List<DynamicObject> fireQuery(kd.bos.entity.report.AbstractReportListDataPlugin query, String listKey,
            List<kd.bos.entity.report.FilterItemInfo> filter) throws Throwable {
        kd.bos.entity.report.ReportQueryParam qp = null;
        for (IFormPlugin p : plugins) {
            if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                qp = ((kd.bos.report.plugin.AbstractReportFormPlugin) p).getQueryParam();
                break;
            }
        }
        if (qp == null) {
            qp = new kd.bos.entity.report.ReportQueryParam();
        }
        qp.getFilter().getFilterItems().addAll(filter);
        Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();
        for (kd.bos.entity.report.FilterItemInfo item : filter) {
            Map<String, List<Object>> v = new LinkedHashMap<>();
            v.put("FieldName", java.util.Collections.singletonList(item.getPropName()));
            v.put("Compare", java.util.Collections.singletonList(item.getCompareType()));
            v.put("Value", item.getValue() instanceof List ? new ArrayList<>((List<?>) item.getValue())
                    : java.util.Collections.singletonList(item.getValue()));
            Class<? extends Control> column = controlTypes.get(known(item.getPropName().split("\\.")[0]));
            boolean scheme = column != null && kd.bos.filter.SchemeFilterColumn.class.isAssignableFrom(column);
            values.computeIfAbsent(scheme ? "schemefilter" : "customfilter", k -> new ArrayList<>()).add(v);
        }
        kd.bos.form.events.FilterContainerSearchClickArgs search = new kd.bos.form.events.FilterContainerSearchClickArgs(this, values);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) p).filterContainerSearchClick(search);
            }
        }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) p).beforeQuery(qp);
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        List<kd.bos.entity.report.AbstractReportColumn> columns = new ArrayList<>();
        kd.bos.algo.DataSet ds = query.query(qp, null);
        if (ds != null) {
            kd.bos.algo.Field[] fields = ds.getRowMeta().getFields();
            for (kd.bos.algo.Field field : fields) {
                // a column read from a combo field of the report form is a combo column
                kd.bos.entity.report.ReportColumn column = getModel().getProperty(field.getName().toLowerCase())
                        instanceof kd.bos.entity.property.ComboProp ? new kd.bos.entity.report.ComboReportColumn()
                        : new kd.bos.entity.report.ReportColumn();
                // column keys as a report form declares them: lower case (a database may name the fields in upper case)
                column.setFieldKey(field.getName().toLowerCase());
                columns.add(column);
            }
            for (kd.bos.algo.Row r : ds) {
                // as the host gives report rows: a base-data column holds the base-data object (and answers <field>_id)
                kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("reportrow");
                DynamicObject row = new DynamicObject(type);
                for (int i = 0; i < fields.length; i++) {
                    String base = fields[i].getBaseEntity();
                    Object v = r.get(i);
                    if (base != null) {
                        type.addProperty(new DynamicComplexProperty(fields[i].getName(), kd.bos.entity.EntityMetadataCache.getDataEntityType(base)));
                        v = kd.bos.dataentity.utils.Convert.toLong(v) == 0L ? null : kd.bos.orm.datastore.MemoryStore.get(base, v);
                    }
                    row.set(fields[i].getName(), v);
                }
                rows.add(row);
            }
        }
        Control c = getControl(listKey);
        if (c instanceof kd.bos.report.ReportList) {
            ((kd.bos.report.ReportList) c).setRows(rows, qp);
        }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) p).afterQuery(qp);
            }
        }
        kd.bos.report.events.CreateColumnEvent created = new kd.bos.report.events.CreateColumnEvent(c, columns, qp);
        kd.bos.dataentity.entity.DynamicObjectCollection page = new kd.bos.dataentity.entity.DynamicObjectCollection(
                rows.isEmpty() ? null : rows.get(0).getDataEntityType(), null, rows);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) p).afterCreateColumn(created);
            }
        }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) p).processRowData(listKey, page, qp);
            }
        }
        if (c instanceof kd.bos.report.ReportList) {
            ((kd.bos.report.ReportList) c).setColumns(created.getColumns());
            // the grid shows each cell of each row as the plug-ins' packageData formats it
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                for (kd.bos.entity.report.AbstractReportColumn col : created.getColumns()) {
                    Object value = row.getDataEntityType().getProperty(col.getFieldKey()) == null ? null : row.get(col.getFieldKey());
                    kd.bos.entity.datamodel.events.PackageDataEvent pe = new kd.bos.entity.datamodel.events.PackageDataEvent(col, row, value);
                    pe.setColKey(col.getFieldKey());
                    for (IFormPlugin p : new ArrayList<>(plugins)) {
                        if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                            ((kd.bos.report.plugin.AbstractReportFormPlugin) p).packageData(pe);
                        }
                    }
                    if (pe.getFormatValue() != value) {
                        ((kd.bos.report.ReportList) c).setShownValue(i, col.getFieldKey(), pe.getFormatValue());
                    }
                }
            }
        }
        return rows;
    }

    /** An opened form closed: its call-back goes to the plug-in that named it (or to every plug-in). */
    public void fireClosedCallBack(String actionId, Object data, String pluginClass) {
        String target = pluginClass;
        if (target == null) {
            for (FormShowParameter f : openedForms) {
                CloseCallBack cb = f.getCloseCallBack();
                if (cb != null && actionId != null && actionId.equals(cb.getActionId())) {
                    target = cb.getClassName();
                }
            }
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, data);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (target == null || target.equals(p.getClass().getName())) {
                p.closedCallBack(e);
            }
        }
    }

    public void fireConfirmCallBack(String callBackId, MessageBoxResult result) {
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.confirmCallBack(e);
        }
    }

    public void fireCustomEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(this, key, eventName, eventArgs);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.customEvent(e);
        }
    }

    public void fireClientCallBack(String name) {
        ClientCallBackEvent e = new ClientCallBackEvent(this, name);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.clientCallBack(e);
        }
    }

    /** The user closes the form: beforeClosed may stop it. */
    public void fireClose() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(e);
        }
        if (!e.isCancel()) {
            close();
        }
    }

    // ---- operations ----

    protected FormOperate newOperate(String type) {
        String t = type == null ? "" : type.toLowerCase();
        switch (t) {
            case "save":
                return new Save();
            case "submit":
                return new Submit();
            case "submitandnew":
                return new SubmitAndNew();
            case "donothing":
                return new Donothing();
            case "new":
                return new New();
            case "push":
                return new Push();
            case "draw":
                return new Draw();
            case "copyentryrow":
                return new CopyEntryRow();
            default:
                return new FormOperate();
        }
    }

    /** The selected rows handed to the operation events (a list's selection; none for a form). */
    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The bills the operation works on. */
    protected DynamicObject[] operationData() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return doOperation(operateKey, null, option, null);
    }

    /**
     * Runs a form operation as the host does: beforeDoOperation (a plug-in may cancel), the operation's work (entity
     * operations through the operation service; an exception there is a failed result), afterDoOperation; a failed
     * result is shown unless a plug-in turned its message off.
     */
    public OperationResult doOperation(String operateKey, String type, OperateOption option, Map<String, Object> parameter) {
        String opType = type == null ? OperationRegistry.type(getEntityId(), operateKey) : type;
        FormOperate op = newOperate(opType);
        op.setOperateKey(operateKey);
        op.setType(opType);
        op.setOption(option);
        op.setView(this);
        op.setParameter(parameter);
        ListSelectedRowCollection selected = selectedRows();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
        }
        Map<String, Object> note = new LinkedHashMap<>();
        note.put("key", operateKey);
        operations.add(note);
        OperationResult result;
        if (before.isCancel()) {
            note.put("cancelled", true);
            result = new OperationResult();
            result.setSuccess(false);
            return result;
        }
        if (ENTITY_OPERATIONS.contains(opType) || !OperationRegistry.plugins(getEntityId(), operateKey).isEmpty()) {
            try {
                result = OperationServiceHelper.executeOperate(operateKey, getEntityId(), operationData(), op.getOption());
            } catch (RuntimeException ex) {
                // as in the host, an exception of the operation's plug-ins is a failed result with its message
                result = new OperationResult();
                kd.bos.entity.operate.result.OperateErrorInfo info = new kd.bos.entity.operate.result.OperateErrorInfo(
                        null, kd.bos.entity.validate.ErrorLevel.Error, null);
                info.setMessage(ex.getMessage());
                result.addErrorInfo(info);
                result.setMessage(ex.getMessage());
                result.setSuccess(false);
            }
        } else {
            result = formOnlyOperation(opType, parameter);
        }
        note.put("success", result.isSuccess());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result, selected);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        if (!result.isSuccess() && result.isShowMessage()) {
            showOperationResult(result);
        }
        return result;
    }

    /** The work of operations that only touch the form. */
    protected OperationResult formOnlyOperation(String type, Map<String, Object> parameter) {
        OperationResult result = new OperationResult();
        String entry = parameter == null || parameter.get("entryId") == null ? null : String.valueOf(parameter.get("entryId"));
        switch (type == null ? "" : type) {
            case "close":
                close();
                break;
            case "refresh":
                Object pk = model.getDataEntity().getPkValue();
                DynamicObject stored = pk == null ? null : MemoryStore.get(getEntityId(), pk);
                if (stored != null) {
                    model.setDataEntity(stored);
                }
                break;
            case "newentry":
                if (entry != null) {
                    model.createNewEntryRow(entry);
                }
                break;
            case "deleteentry":
                if (entry != null) {
                    model.deleteEntryRows(entry, ((EntryGrid) getControl(entry)).getSelectRows());
                }
                break;
            default:
                break;
        }
        return result;
    }

    // ---- IFormView ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return model.getEntityNumber();
    }

    @Override
    public String getFormId() {
        return formShowParameter.getFormId() == null ? getEntityId() : formShowParameter.getFormId();
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getParentView() {
        if (parentView != null) {
            return parentView;
        }
        return SessionManager.getCurrent().getView(formShowParameter.getParentPageId());
    }

    @Override
    public IFormView getMainView() {
        IFormView v = this;
        while (v.getParentView() != null) {
            v = v.getParentView();
        }
        return v;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * The control with the given key, made on first use: of the declared kind, else guessed from the model. As in the
     * host, keys are lower case, so the letter case a caller uses does not matter.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        key = known(key);
        Control c = controls.get(key);
        if (c == null) {
            c = controlFromPlugins(key);
        }
        if (c == null) {
            c = newControl(key);
            c.setKey(key);
            c.setView(this);
            if (c instanceof kd.bos.list.BillList && listBillTypes.containsKey(key)) {
                ((kd.bos.list.BillList) c).setBillFormId(listBillTypes.get(key));
            }
            controls.put(key, c);
        }
        return (T) c;
    }

    /** The key a control is already known under in any letter case, else the key in lower case, as the host's form metadata holds it. */
    private String known(String key) {
        for (String k : controls.keySet()) {
            if (k.equalsIgnoreCase(key)) {
                return k;
            }
        }
        for (String k : controlTypes.keySet()) {
            if (k.equalsIgnoreCase(key)) {
                return k;
            }
        }
        return key.toLowerCase();
    }

    /** As in the host, the plug-ins' onGetControl may supply a control made at run time (kept as the key's control). */
    private Control controlFromPlugins(String key) {
        kd.bos.form.events.OnGetControlArgs args = new kd.bos.form.events.OnGetControlArgs(this, key);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                ((kd.bos.form.plugin.AbstractFormPlugin) p).onGetControl(args);
            }
        }
        Control c = args.getControl();
        if (c != null) {
            if (c.getView() == null) {
                c.setView(this);
            }
            controls.put(key, c);
        }
        return c;
    }

    private final List<String> controlIndex = new ArrayList<>();

    /** Keys of the controls indexed at run time (createControlIndex). */
    public List<String> getControlIndex() {
        return controlIndex;
    }

    @Override
    public void createControlIndex(List<Control> items) {
        if (items != null) {
            for (Control c : items) {
                if (c != null && c.getKey() != null && !controlIndex.contains(c.getKey())) {
                    controlIndex.add(c.getKey());
                }
            }
        }
    }

    private final Map<String, String> listBillTypes = new LinkedHashMap<>();

    /** Declares the bill type a list control inside the form shows (form metadata). */
    public void setListBillType(String key, String billFormId) {
        listBillTypes.put(key.toLowerCase(), billFormId);
        controls.remove(key.toLowerCase());
    }

    /** The kind that the code asking for the control (the first caller outside the host) casts it to, or null. */
    private static Class<? extends Control> castByCaller(String key) {
        for (StackTraceElement f : new Throwable().getStackTrace()) {
            if (!f.getClassName().matches("(kd\\.bos|java|javax|jdk|sun)\\..*")) {
                try {
                    Class<?> caller = Class.forName(f.getClassName(), false, Thread.currentThread().getContextClassLoader());
                    for (Map.Entry<String, Class<? extends Control>> e : kd.bos.stub.runner.ControlTypes.of(caller).entrySet()) {
                        if (e.getKey().equalsIgnoreCase(key)) {
                            return e.getValue();
                        }
                    }
                    return null;
                } catch (ClassNotFoundException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private Control newControl(String key) {
        Class<? extends Control> declared = controlTypes.containsKey(key) ? controlTypes.get(key) : castByCaller(key);
        Class<? extends Control> type;
        IDataEntityProperty p = model.getProperty(key);
        if (p instanceof kd.bos.entity.property.MulBasedataProp) {
            type = kd.bos.form.field.MulBasedataEdit.class;
        } else if (p instanceof DynamicCollectionProperty) {
            type = EntryGrid.class;
        } else if (p instanceof DynamicComplexProperty) {
            type = BasedataEdit.class;
        } else if (p != null) {
            type = FieldEdit.class;
        } else if (key.startsWith("tb") || key.contains("toolbar")) {
            type = Toolbar.class;
        } else if (key.startsWith("btn") || key.startsWith("bar")) {
            type = Button.class;
        } else if (key.toLowerCase().matches("lbl.*|lab.*|.*label.*|.*lab")) {
            type = kd.bos.form.control.Label.class;
        } else {
            type = Control.class;
        }
        // a declared kind wins, unless the kind guessed from the model is a narrower one of it (e.g. AbstractGrid
        // declared for an entry: its grid is an EntryGrid)
        if (declared != null && !declared.isAssignableFrom(type)) {
            type = declared;
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make control " + key + " of " + type, e);
        }
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    private void record(String kind, Object text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", kind);
        m.put("text", text);
        shown.add(m);
    }

    @Override
    public void showMessage(String message) {
        record("message", message);
    }

    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener listener) {
        showMessage(message, null, type);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        record("message", detail == null ? message : message + "\n" + detail);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options,
            ConfirmCallBackListener listener) {
        showMessage(message, detail, type);
        if (listener != null) {
            confirms.add(listener);
        }
    }

    @Override
    public void showErrorNotification(String message) {
        record("errorNotification", message);
    }

    @Override
    public void showErrorNotification(String message, Integer delay) {
        record("errorNotification", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("successNotification", message);
    }

    @Override
    public void showSuccessNotification(String message, Integer delay) {
        record("successNotification", message);
    }

    @Override
    public void showTipNotification(String message) {
        record("tipNotification", message);
    }

    @Override
    public void showTipNotification(String message, Integer delay) {
        record("tipNotification", message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options) {
        showConfirm(message, detail, options, ConfirmTypes.Default, null);
    }

    @Override
    public void showErrorNotification(String message, java.util.List<kd.bos.form.MessageBoxLink> links, ConfirmCallBackListener listener) {
        record("errorNotification", links == null || links.isEmpty() ? message : message + " " + links);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener,
            Map<Integer, String> buttonNames) {
        showConfirm(message, null, options, types, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", "confirm");
        m.put("text", detail == null ? message : message + "\n" + detail);
        m.put("callBackId", listener == null ? null : listener.getCallBackId());
        shown.add(m);
        if (listener != null) {
            confirms.add(listener);
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        if (result == null) {
            return;
        }
        List<String> texts = new ArrayList<>();
        for (IOperateInfo i : result.getAllErrorOrValidateInfo()) {
            texts.add(i.getMessage());
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", "operationResult");
        m.put("success", result.isSuccess());
        m.put("text", result.getMessage());
        m.put("messages", texts);
        shown.add(m);
    }

    /** Records the form to open; it gets a page id and this form as its parent. */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId("page" + PAGE_IDS.incrementAndGet());
        }
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
        }
        openedForms.add(parameter);
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateView(String key, int row, int parentRow) {
    }

    @Override
    public void updateView() {
    }

    @Override
    public void close() {
        closed = true;
        SessionManager.getCurrent().remove(pageId);
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        this.returnDataSet = true;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
        this.returnDataSet = true;
    }

    /** Noted as shown; the client's call back comes as a later request (fireClientCallBack). */
    @Override
    public void addClientCallBack(String name) {
        record("clientCallBack", name);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enable.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enable.put(k + "[" + row + "]", value);
        }
    }

    @Override
    public void initialize(FormShowParameter parameter) {
        if (parameter != null && parameter != formShowParameter) {
            formShowParameter.getCustomParams().putAll(parameter.getCustomParams());
        }
        EventObject e = new EventObject(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.initialize();
        }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.registerListener(e);
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IPageCache.class && !services.containsKey(type.getName())) {
            return (T) getPageCache();
        }
        return (T) services.get(type.getName());
    }

    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> config) {
        Control c = getControl(key);
        c.getState().put("metadata", config);
    }

    /**
     * What was shown, as client actions: a message is "showMessage"; a notification is "ShowNotificationMsg"
     * with type 0 for success, 1 for error, 2 for a tip; a failed operation result is "showErrMsg" with its
     * title and error lines; a confirm is "showConfirm"; each form it opened is "showForm" (after the others).
     */
    @Override
    public List<Object> getActionResult() {
        List<Object> actions = new ArrayList<>();
        for (Map<String, Object> m : shown) {
            String kind = (String) m.get("kind");
            Map<String, Object> p = new LinkedHashMap<>();
            String a;
            if ("message".equals(kind)) {
                a = "showMessage";
                p.put("content", m.get("text"));
            } else if (kind.endsWith("Notification")) {
                a = "ShowNotificationMsg";
                p.put("type", kind.startsWith("success") ? 0 : kind.startsWith("error") ? 1 : 2);
                p.put("content", m.get("text"));
            } else if ("operationResult".equals(kind) && !Boolean.TRUE.equals(m.get("success"))) {
                a = "showErrMsg";
                p.put("errorTitle", m.get("text"));
                p.put("errorInfo", String.join("\n", (List<String>) m.get("messages")));
            } else if ("confirm".equals(kind)) {
                a = "showConfirm";
                p.put("content", m.get("text"));
            } else {
                continue;
            }
            Map<String, Object> action = new LinkedHashMap<>();
            action.put("a", a);
            List<Object> ps = new ArrayList<>();
            ps.add(p);
            action.put("p", ps);
            actions.add(action);
        }
        for (FormShowParameter f : openedForms) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("formId", f.getFormId());
            p.put("appId", f.getAppId());
            p.put("pageId", f.getPageId());
            if (f instanceof kd.bos.bill.BillShowParameter) {
                p.put("pkId", ((kd.bos.bill.BillShowParameter) f).getPkId());
            }
            Map<String, Object> action = new LinkedHashMap<>();
            action.put("a", "showForm");
            List<Object> ps = new ArrayList<>();
            ps.add(p);
            action.put("p", ps);
            actions.add(action);
        }
        return actions;
    }

    // ---- what the form showed, for the runner ----

    public List<Map<String, Object>> getShown() {
        return shown;
    }

    public List<FormShowParameter> getOpenedForms() {
        return openedForms;
    }

    public Map<String, Object> getVisibleChanges() {
        return visible;
    }

    public Map<String, Object> getEnableChanges() {
        return enable;
    }

    public List<String> getUrls() {
        return urls;
    }

    public List<Map<String, Object>> getOperations() {
        return operations;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isReturnDataSet() {
        return returnDataSet;
    }
}
