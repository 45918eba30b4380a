// Stand-in for the host platform: the runner that does the host's part for a plug-in: given its class and a JSON input,
// it creates the plug-in, calls it the way the host does and returns (prints) what came back.
package kd.bos.stub.runner;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.events.AICommandEvent;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.AICommand;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.fatvs.skilldata.ISkillRunnable;
import kd.bos.ext.fi.fatvs.skilldata.SkillRunContext;
import kd.bos.ext.fi.invoice.IViewInvoicePlugin;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.mvc.list.TreeListView;
import kd.bos.openapi.common.spi.ICustomApiServlet;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;

/**
 * Runs one plug-in class the way the host does. Command line: {@code Runner <plug-in class> <input.json>}; Java:
 * {@link #run(String, JSONObject)}. The input's keys are described in the README ("The runner") and in
 * {@code stubs/runner-example.json}.
 */
public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: Runner <plug-in class> <input.json>");
            return;
        }
        // what the code prints goes to standard error, so that standard output is the result's JSON alone
        java.io.PrintStream stdout = System.out;
        System.setOut(System.err);
        JSONObject result = runFile(args[0], Paths.get(args[1]));
        System.setOut(stdout);
        System.out.println(JSON.toJSONString(result, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect));
    }

    /** Runs the plug-in class on the input file, as the command line does. */
    public static JSONObject runFile(String className, java.nio.file.Path input) {
        try {
            return run(className, JSON.parseObject(new String(Files.readAllBytes(input), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Creates an instance of the named class with its no-argument constructor. */
    public static Object newInstance(String className) {
        try {
            Class<?> c = Class.forName(className, true, Thread.currentThread().getContextClassLoader());
            java.lang.reflect.Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            return k.newInstance();
        } catch (InvocationTargetException e) {
            throw new IllegalArgumentException("cannot create " + className + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className + ": " + e, e);
        }
    }

    /** Empties the store, the registries and the open pages, so that a run starts from nothing. */
    public static void reset() {
        // background work an earlier run started (the thread service's tasks) ends before the store is emptied
        kd.bos.ext.fi.thread.ThreadService.awaitIdle(5000);
        MemoryStore.clear();
        OperationRegistry.clear();
        FormPlugins.clear();
        SessionManager.getCurrent().clear();
        RequestContext.set(new RequestContext());
        // A run is one request: the request's thread cache starts empty.
        kd.bos.cache.ThreadCache.clear();
        // Each run starts from the input alone: nothing cached by an earlier run (settings read, ...) is kept.
        kd.bos.entity.cache.AppCache.clear();
        kd.bos.cache.CacheFactory.getCommonCacheFactory().clear();
        // nor the host data a run loaded or added (parameters, bill links, other apps' answers, push rules)
        HostData.clear();
        HostInput.clear();
        Sent.clear();
        // nor fields an earlier run added to the entity types: they start again from the parts' declarations
        kd.bos.entity.EntityMetadataCache.clear();
    }

    /**
     * Runs the plug-in class on the input and returns what came back: "kind", "returned" (the value the call returned),
     * "operationResult", "model" (the form's data entity), "view" (what the form showed), "parent" (the values of the
     * page that opened it), "storeChanges" (entities added, changed, removed), "error" (when the plug-in threw).
     */
    public static JSONObject run(String className, JSONObject input) {
        reset();
        JSONObject out = new JSONObject(true);
        JSONObject in = input == null ? new JSONObject() : input;
        setContext(in);
        JsonData.loadStore(in.getJSONObject("store"));
        HostInput.load(in);
        if (in.getJSONObject("rootPage") != null) {
            parentView(in.getJSONObject("rootPage"));
        }
        runSql(in.getJSONArray("sql"), true);
        registerOperations(in.getJSONObject("operations"));
        HostData.load(in);
        JSONObject forms = in.getJSONObject("forms");
        if (forms != null) {
            for (String formId : forms.keySet()) {
                FormPlugins.register(formId, forms.getJSONArray(formId).toArray(new String[0]));
            }
        }
        JSONObject appCache = in.getJSONObject("appCache");
        if (appCache != null) {
            for (String appId : appCache.keySet()) {
                JSONObject entries = appCache.getJSONObject(appId);
                for (String key : entries.keySet()) {
                    kd.bos.entity.cache.AppCache.get(appId).put(key, entries.get(key));
                }
            }
        }
        JSONObject distributed = in.getJSONObject("distributedCache");
        if (distributed != null) {
            for (String region : distributed.keySet()) {
                JSONObject entries = distributed.getJSONObject(region);
                for (String key : entries.keySet()) {
                    kd.bos.cache.CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region).put(key, entries.get(key));
                }
            }
        }
        JSONObject formEntities = in.getJSONObject("formEntities");
        if (formEntities != null) {
            for (String formId : formEntities.keySet()) {
                FormPlugins.bindEntity(formId, formEntities.getString(formId));
            }
        }
        Map<String, Map<String, JSONObject>> before = JsonData.snapshot();
        out.put("class", className);
        try {
            Object plugin = newInstance(className);
            String kind = in.getString("kind") == null ? kindOf(plugin) : in.getString("kind");
            out.put("kind", kind);
            // the request's audit names the service it serves: the kind of call the runner makes
            RequestContext.get().getAudit().setServiceName(kind);
            runKind(kind, plugin, in, out);
        } catch (Throwable t) {
            Throwable cause = t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
            JSONObject err = new JSONObject(true);
            err.put("type", cause.getClass().getName());
            err.put("message", cause.getMessage());
            StackTraceElement[] st = cause.getStackTrace();
            err.put("at", st.length == 0 ? null : st[0].toString());
            // where the project's or the stand-in's code was when the JDK threw
            for (StackTraceElement e : st) {
                if (st[0].getClassName().matches("(java|jdk|sun)\\..*") && !e.getClassName().matches("(java|jdk|sun)\\..*")) {
                    err.put("calledFrom", e.toString());
                    break;
                }
            }
            out.put("error", err);
        }
        // what the run changed includes what its background tasks wrote
        kd.bos.ext.fi.thread.ThreadService.awaitIdle(5000);
        out.put("storeChanges", JsonData.diff(before, JsonData.snapshot()));
        Sent.put(out);
        if (in.getJSONArray("sqlAfter") != null) {
            JSONArray results = new JSONArray();
            for (Object q : in.getJSONArray("sqlAfter")) {
                results.add(JsonData.rows(kd.bos.db.DB.queryDataSet("runner", kd.bos.db.DBRoute.of("er"), String.valueOf(q))));
            }
            out.put("sqlAfter", results);
        }
        return out;
    }

    /** "sql": statements run on the in-memory database before the call (which first drops what earlier runs made). */
    private static void runSql(JSONArray statements, boolean fresh) {
        if (statements == null) {
            return;
        }
        if (fresh) {
            kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("er"), "DROP ALL OBJECTS");
        }
        for (Object sql : statements) {
            kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("er"), String.valueOf(sql));
        }
    }

    /** The job kind by the class's host base type. */
    public static String kindOf(Object plugin) {
        if (plugin instanceof StandardTreeListPlugin) {
            return "treelist";
        }
        if (plugin instanceof AbstractListPlugin) {
            return "list";
        }
        if (plugin instanceof AbstractReportFormPlugin) {
            return "report";
        }
        if (plugin instanceof AbstractMobBillPlugIn) {
            return "mobilebill";
        }
        if (plugin instanceof AbstractBillPlugIn) {
            return "bill";
        }
        if (plugin instanceof AbstractMobFormPlugin) {
            return "mobile";
        }
        if (plugin instanceof IFormPlugin) {
            return "form";
        }
        if (plugin instanceof AbstractOperationServicePlugIn) {
            return "operation";
        }
        if (plugin instanceof AbstractValidator) {
            return "validator";
        }
        if (plugin instanceof AbstractTask) {
            return "task";
        }
        if (plugin instanceof AbstractConvertPlugIn) {
            return "convert";
        }
        if (plugin instanceof AbstractReportListDataPlugin) {
            return "reportquery";
        }
        if (plugin instanceof BatchImportPlugin) {
            return "import";
        }
        if (plugin instanceof AbstractBillWebApiPlugin || plugin instanceof IBillWebApiPlugin) {
            return "webapi";
        }
        if (plugin instanceof IGPTAction) {
            return "gpt";
        }
        if (plugin instanceof ISkillRunnable) {
            return "skill";
        }
        if (plugin instanceof IUpgradeService) {
            return "upgrade";
        }
        if (plugin instanceof MessageConsumer) {
            return "message";
        }
        if (plugin instanceof IViewInvoicePlugin) {
            return "invoiceview";
        }
        if (plugin instanceof ICustomApiServlet) {
            return "servlet";
        }
        return "microservice";
    }

    private static void setContext(JSONObject in) {
        RequestContext ctx = RequestContext.get();
        JSONObject user = in.getJSONObject("user");
        if (user != null) {
            if (user.get("id") != null) {
                ctx.setUserId(user.getString("id"));
            }
            if (user.get("name") != null) {
                ctx.setUserName(user.getString("name"));
            }
        }
        if (in.get("org") != null) {
            ctx.setOrgId(in.getLongValue("org"));
        }
    }

    /** "operations": {entity: {operationKey: {"type": ..., "plugins": [class names]}}}. */
    private static void registerOperations(JSONObject ops) {
        if (ops == null) {
            return;
        }
        for (String entity : ops.keySet()) {
            JSONObject byKey = ops.getJSONObject(entity);
            for (String key : byKey.keySet()) {
                JSONObject op = byKey.getJSONObject(key);
                if (op.getString("type") != null) {
                    OperationRegistry.setType(entity, key, op.getString("type"));
                }
                JSONArray plugins = op.getJSONArray("plugins");
                if (plugins != null) {
                    OperationRegistry.register(entity, key, plugins.toArray(new String[0]));
                }
            }
        }
    }

    private static void runKind(String kind, Object plugin, JSONObject in, JSONObject out) throws Throwable {
        JSONObject params = in.getJSONObject("params") == null ? new JSONObject() : in.getJSONObject("params");
        switch (kind) {
            case "form":
            case "bill":
            case "mobile":
            case "mobilebill":
            case "list":
            case "mobilelist":
            case "treelist":
            case "report":
                runForm(kind, (IFormPlugin) plugin, in, out);
                break;
            case "operation":
            case "validator":
                runOperation(plugin, in, out);
                break;
            case "task":
                ((AbstractTask) plugin).execute(RequestContext.get(), mapOf(params));
                break;
            case "webapi":
                runWebApi(plugin, in, params, out);
                break;
            case "gpt":
                Map<String, String> texts = new LinkedHashMap<>();
                for (String k : params.keySet()) {
                    texts.put(k, params.getString(k));
                }
                out.put("returned", JsonData.plain(((IGPTAction) plugin).invokeAction(in.getString("action"), texts)));
                break;
            case "skill":
                SkillRunContext ctx = new SkillRunContext();
                ctx.setSkillNum(params.getString("skillNum"));
                kd.bos.ext.fi.fatvs.skilldata.SkillRunResult given = new kd.bos.ext.fi.fatvs.skilldata.SkillRunResult();
                given.setSkillNum(params.getString("skillNum"));
                ctx.setSkillResult(given);
                ctx.setStartTime((java.util.Date) JsonData.value(params.getString("startTime")));
                ctx.setEndTime((java.util.Date) JsonData.value(params.getString("endTime")));
                out.put("returned", JsonData.plain(((ISkillRunnable) plugin).pullData(ctx)));
                break;
            case "upgrade":
                out.put("returned", JsonData.plain(((IUpgradeService) plugin).afterExecuteSqlWithResult(params.getString("ver"),
                        params.getString("iteration"), params.getString("dbKey"), params.getString("sqlFileName"))));
                break;
            case "message":
                runMessage((MessageConsumer) plugin, params, out);
                break;
            case "invoiceview":
                Map<String, List<Long>> ids = new LinkedHashMap<>();
                for (String entity : params.keySet()) {
                    ids.put(entity, params.getJSONArray(entity).toJavaList(Long.class));
                }
                out.put("returned", JsonData.plain(((IViewInvoicePlugin) plugin).view(ids)));
                break;
            case "reportquery":
                ReportQueryParam qp = queryParam(params);
                out.put("returned", JsonData.plain(((AbstractReportListDataPlugin) plugin).query(qp, params.get("selectedObj"))));
                break;
            case "import":
                runImport((BatchImportPlugin) plugin, in, out);
                break;
            case "convert":
                out.put("returned", Conversion.run((AbstractConvertPlugIn) plugin, in.getJSONObject("convert")));
                break;
            case "servlet":
                out.put("returned", ServletCall.run((ICustomApiServlet) plugin, params));
                break;
            case "microservice":
                runMicroService(plugin, in, out);
                break;
            default:
                throw new IllegalArgumentException("unknown kind: " + kind);
        }
    }

    // ---- forms ----

    private static void runForm(String kind, IFormPlugin plugin, JSONObject in, JSONObject out) {
        JSONObject bill = in.getJSONObject("bill") == null ? new JSONObject() : in.getJSONObject("bill");
        String entity = bill.getString("entity") == null ? "form" : bill.getString("entity");
        FormDataModel model = kind.contains("bill") ? new BillModel(entity) : new FormDataModel(entity);
        boolean loaded = false;
        if (bill.get("id") != null) {
            DynamicObject stored = MemoryStore.get(entity, JsonData.value(bill.get("id")));
            if (stored != null) {
                model.setDataEntity(stored);
                loaded = true;
            }
        }
        if (bill.getJSONObject("values") != null) {
            JsonData.fillResolved(model.getDataEntity(), bill.getJSONObject("values"));
            // data given with its id is data already saved; id 0 is new data (a new form whose model has an id)
            Object id = model.getDataEntity().getValues().get("id");
            loaded = loaded || id != null && !Long.valueOf(0L).equals(JsonData.value(id));
        }
        FormShowParameter sp = showParameter(kind);
        sp.setFormId(bill.getString("formId") == null ? entity : bill.getString("formId"));
        sp.setAppId(bill.getString("appId"));
        if (bill.getJSONObject("customParams") != null) {
            for (Map.Entry<String, Object> e : bill.getJSONObject("customParams").entrySet()) {
                // as the opening page passes them: date texts are dates, other values as JSON gives them
                sp.setCustomParam(e.getKey(), e.getValue() instanceof String ? JsonData.value(e.getValue()) : e.getValue());
            }
        }
        // a page of data opens as the input says, else new data in ADDNEW and data already saved in EDIT (as the host)
        String status = bill.getString("status") != null || kind.contains("list") || "report".equals(kind)
                ? bill.getString("status") : loaded ? "EDIT" : "ADDNEW";
        if (status != null) {
            sp.setStatus(kd.bos.bill.OperationStatus.valueOf(status));
            if (sp instanceof BillShowParameter) {
                ((BillShowParameter) sp).setBillStatus(kd.bos.bill.BillOperationStatus.valueOf(status));
            }
        }
        FormView parent = bill.getJSONObject("parent") == null ? null : parentView(bill.getJSONObject("parent"));
        if (parent != null) {
            sp.setParentPageId(parent.getPageId());
        }
        FormView view = newView(kind, sp, model);
        if (view instanceof BillView && status != null) {
            ((BillView) view).setBillStatus(kd.bos.bill.BillOperationStatus.valueOf(status));
        }
        if ("report".equals(kind)) {
            view.setControlType("reportlistap", kd.bos.report.ReportList.class);
        }
        if (view instanceof AbstractListView && bill.getJSONArray("selected") != null) {
            List<Object> ids = new ArrayList<>();
            for (Object o : bill.getJSONArray("selected")) {
                ids.add(ScreenEvents.listRow(o));
            }
            ((AbstractListView) view).select(ids);
        }
        view.addPlugin(plugin);
        JSONArray more = in.getJSONArray("plugins");
        if (more != null) {
            for (Object c : more) {
                view.addPlugin((IFormPlugin) newInstance(String.valueOf(c)));
            }
        }
        ScreenEvents.declareControls(view, bill.getJSONObject("controls"));
        if (view instanceof TreeListView && bill.getString("treeGroup") != null) {
            ((TreeListView) view).setGroupEntity(bill.getString("treeGroup"));
        }
        try {
            if (view.open(loaded)) {
                ScreenEvents.poll(view);
                if (view instanceof AbstractListView) {
                    AbstractListView list = (AbstractListView) view;
                    List<Object> rows = list.loadRows();
                    JSONObject l = new JSONObject(true);
                    l.put("filters", JsonData.plain(list.getListFilters()));
                    l.put("orderBy", list.getListOrderBy());
                    l.put("rows", JsonData.plain(rows));
                    if (view instanceof TreeListView) {
                        l.put("tree", ScreenEvents.tree(((TreeListView) view).getTreeModel().getRoot()));
                    }
                    out.put("list", l);
                } else {
                    ScreenEvents.printLists(view, out);
                }
                JSONArray events = in.getJSONArray("events");
                for (int i = 0; events != null && i < events.size(); i++) {
                    // each event is a request of its own: the host makes the page's plug-ins anew on its data
                    view.newRequest();
                    Object r = fire(view, events.getJSONObject(i));
                    ScreenEvents.poll(view);
                    if (r instanceof OperationResult) {
                        out.put("operationResult", operationResult((OperationResult) r));
                    } else if ("query".equals(events.getJSONObject(i).getString("type"))) {
                        out.put("reportRows", ScreenEvents.reportRows(view, r));
                        out.put("reportColumns", ScreenEvents.columns(view));
                    }
                }
                if (events != null && !(view instanceof AbstractListView)) {
                    // the lists inside the form as the events left them (a search narrows them)
                    ScreenEvents.printLists(view, out);
                }
            }
        } finally {
            out.put("model", JsonData.toJson(model.getDataEntity()));
            out.put("view", viewJson(view));
            if (parent != null) {
                // what the form set on the page that opened it
                out.put("parent", JsonData.toJson(parent.getModel().getDataEntity()));
            }
        }
    }

    /**
     * The page that opened the form ("parent" of "bill": {"entity", "id" (a stored bill) or "values", "kind" (default
     * "bill"), "controls", "parent"}): its view holds the data, runs no plug-ins and stays open while the form runs.
     */
    private static FormView parentView(JSONObject parent) {
        String kind = parent.getString("kind") == null ? "bill" : parent.getString("kind");
        String entity = parent.getString("entity") == null ? "form" : parent.getString("entity");
        FormDataModel model = kind.contains("bill") ? new BillModel(entity) : new FormDataModel(entity);
        if (parent.get("id") != null) {
            DynamicObject stored = MemoryStore.get(entity, JsonData.value(parent.get("id")));
            if (stored != null) {
                model.setDataEntity(stored);
            }
        }
        if (parent.getJSONObject("values") != null) {
            JsonData.fillResolved(model.getDataEntity(), parent.getJSONObject("values"));
        }
        FormShowParameter sp = showParameter(kind);
        sp.setFormId(parent.getString("formId") == null ? entity : parent.getString("formId"));
        sp.setPageId(parent.getString("pageId"));
        if (parent.getJSONObject("parent") != null) {
            // the page that opened the parent in turn (a card opened from a card of the bill)
            sp.setParentPageId(parentView(parent.getJSONObject("parent")).getPageId());
        }
        FormView view = newView(kind, sp, model);
        ScreenEvents.declareControls(view, parent.getJSONObject("controls"));
        ScreenEvents.selectGridRows(view, parent.getJSONObject("gridRows"));
        return view;
    }

    private static FormShowParameter showParameter(String kind) {
        switch (kind) {
            case "bill":
                return new BillShowParameter();
            case "mobilebill":
                return new MobileBillShowParameter();
            case "mobile":
                return new MobileFormShowParameter();
            case "list":
            case "treelist":
            case "mobilelist":
                return new ListShowParameter();
            default:
                return new FormShowParameter();
        }
    }

    private static FormView newView(String kind, FormShowParameter sp, FormDataModel model) {
        switch (kind) {
            case "bill":
                return new BillView(sp, model);
            case "mobilebill":
                return new MobileBillView(sp, model);
            case "mobile":
                return new MobileFormView(sp, model);
            case "list":
                return new ListView(sp, model);
            case "mobilelist":
                return new MobileListView(sp, model);
            case "treelist":
                return new TreeListView(sp, model);
            case "report":
                return new kd.bos.mvc.report.ReportView(sp, model);
            default:
                return new FormView(sp, model);
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Control> controlClass(String name) {
        String[] packages = {"", "kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.form.container.", "kd.bos.form.cardentry.",
            "kd.bos.list.", "kd.bos.report."};
        for (String p : packages) {
            try {
                return (Class<? extends Control>) Class.forName(p + name);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return ControlTypes.named(name);
    }

    private static int intOf(JSONObject e, String key, int dflt) {
        return e.get(key) == null ? dflt : e.getIntValue(key);
    }

    /** Fires one event of the input's "events" on the view. */
    public static Object fire(FormView view, JSONObject e) {
        String type = e.getString("type");
        switch (type) {
            case "setValue":
                // the user's edit of a sub-entry row focuses its row of the parent entry first
                kd.bos.dataentity.metadata.IDataEntityProperty field = view.getModel().getProperty(e.getString("field"));
                if (intOf(e, "parentRow", -1) >= 0 && field != null && field.getParent() != null
                        && field.getParent().getParent() instanceof kd.bos.entity.EntryType) {
                    view.getModel().setEntryCurrentRowIndex(field.getParent().getParent().getName(), intOf(e, "parentRow", -1));
                }
                view.getModel().setValue(e.getString("field"), JsonData.java(e.get("value")), intOf(e, "row", -1),
                        intOf(e, "parentRow", -1));
                return null;
            case "createNewEntryRow":
                return view.getModel().createNewEntryRow(e.getString("entry"));
            case "deleteEntryRows":
                view.getModel().deleteEntryRows(e.getString("entry"), e.getJSONArray("rows").toJavaList(Integer.class)
                        .stream().mapToInt(Integer::intValue).toArray());
                return null;
            case "click":
                view.fireClick(e.getString("key"));
                return null;
            case "itemClick":
                return view.fireItemClick(e.getString("key"), e.getString("item"), e.getString("operation"));
            case "hyperLinkClick":
                view.fireHyperLinkClick(e.getString("key"), e.getString("field"), intOf(e, "row", 0));
                return null;
            case "rowClick":
                view.fireRowClick(e.getString("key"), intOf(e, "row", 0), e.getJSONArray("rows") == null ? null
                        : e.getJSONArray("rows").toJavaList(Integer.class).stream().mapToInt(Integer::intValue).toArray());
                return null;
            case "tabSelected":
                view.fireTabSelected(e.getString("key"), e.getString("tab"));
                return null;
            case "f7":
                List<Object> selected = new ArrayList<>();
                if (e.getJSONArray("selected") != null) {
                    for (Object o : e.getJSONArray("selected")) {
                        selected.add(JsonData.value(o));
                    }
                }
                view.fireF7Select(e.getString("field"), intOf(e, "row", -1), selected);
                return null;
            case "operation":
                OperateOption option = OperateOption.create();
                JSONObject opt = e.getJSONObject("option");
                if (opt != null) {
                    for (String k : opt.keySet()) {
                        option.setVariableValue(k, opt.getString(k));
                    }
                }
                Map<String, Object> parameter = e.getJSONObject("parameter") == null ? null
                        : new LinkedHashMap<>(e.getJSONObject("parameter"));
                return view.doOperation(e.getString("key"), e.getString("operationType"), option, parameter);
            case "closedCallBack":
                Object given = e.get("returnData");
                Object data = ScreenEvents.returnData(view, e.getString("actionId"), given);
                view.fireClosedCallBack(e.getString("actionId"), data == given ? JsonData.java(given) : data, e.getString("plugin"));
                return null;
            case "confirmCallBack":
                view.fireConfirmCallBack(e.getString("callBackId"), MessageBoxResult.valueOf(e.getString("result")));
                return null;
            case "customEvent":
                view.fireCustomEvent(e.getString("key"), e.getString("eventName"), e.getString("eventArgs"));
                return null;
            case "clientCallBack":
                view.fireClientCallBack(e.getString("name"));
                return null;
            case "close":
                view.fireClose();
                return null;
            case "query":
                try {
                    return view.fireQuery((AbstractReportListDataPlugin) newInstance(e.getString("queryPlugin")),
                            e.getString("list") == null ? "reportlistap" : e.getString("list"),
                            queryParam(e).getFilter().getFilterItems());
                } catch (RuntimeException ex) {
                    throw ex;
                } catch (Throwable t) {
                    throw new IllegalStateException(t);
                }
            case "listRowClick":
            case "listRowDoubleClick":
                if (e.get("key") != null || e.get("ids") != null) {
                    return ScreenEvents.fire(view, e);
                }
                ((AbstractListView) view).fireListRowClick(ScreenEvents.listRow(e.get("id")), "listRowDoubleClick".equals(type));
                return null;
            case "billListHyperLinkClick":
                ((AbstractListView) view).fireBillListHyperLinkClick(e.getString("field"), JsonData.value(e.get("id")));
                return null;
            default:
                return ScreenEvents.fire(view, e);
        }
    }

    /** What the view showed, as JSON. */
    public static JSONObject viewJson(FormView view) {
        JSONObject v = new JSONObject(true);
        v.put("shown", JsonData.plain(view.getShown()));
        JSONArray forms = new JSONArray();
        for (FormShowParameter f : view.getOpenedForms()) {
            JSONObject o = new JSONObject(true);
            o.put("formId", f.getFormId());
            o.put("type", f.getClass().getSimpleName());
            if (f instanceof BillShowParameter) {
                o.put("pkId", JsonData.plain(((BillShowParameter) f).getPkId()));
            }
            if (f instanceof ListShowParameter) {
                o.put("billFormId", ((ListShowParameter) f).getBillFormId());
                kd.bos.list.ListFilterParameter lfp = ((ListShowParameter) f).getListFilterParameter();
                o.put("filters", lfp == null ? null : JsonData.plain(lfp.getQFilters()));
                o.put("multiSelect", ((ListShowParameter) f).isMultiSelect());
            }
            o.put("caption", f.getCaption());
            o.put("showType", String.valueOf(f.getOpenStyle().getShowType()));
            o.put("customParams", JsonData.plain(f.getCustomParams()));
            o.put("closeCallBack", f.getCloseCallBack() == null ? null : f.getCloseCallBack().getActionId());
            forms.add(o);
        }
        v.put("openedForms", forms);
        v.put("visible", JsonData.plain(view.getVisibleChanges()));
        v.put("enable", JsonData.plain(view.getEnableChanges()));
        JSONObject controls = new JSONObject(true);
        for (Map.Entry<String, Control> c : view.getControls().entrySet()) {
            if (!c.getValue().getState().isEmpty()) {
                controls.put(c.getKey(), JsonData.plain(c.getValue().getState()));
            }
        }
        v.put("controls", controls);
        v.put("operations", JsonData.plain(view.getOperations()));
        v.put("urls", JsonData.plain(view.getUrls()));
        Object client = view.getService(kd.bos.form.IClientViewProxy.class);
        if (client instanceof kd.bos.mvc.form.ClientViewProxy && !((kd.bos.mvc.form.ClientViewProxy) client).getCalls().isEmpty()) {
            v.put("clientCalls", JsonData.plain(((kd.bos.mvc.form.ClientViewProxy) client).getCalls()));
        }
        v.put("pageCache", JsonData.plain(view.getPageCache().getAll()));
        v.put("closed", view.isClosed());
        if (view.isReturnDataSet()) {
            v.put("returnData", JsonData.plain(view.getReturnData()));
        }
        return v;
    }

    // ---- operations ----

    /**
     * "operation": {"entity", "key", "type" (default the key), "bills": [ids of stored bills, or bill objects],
     * "option": {name: text}}. An operation plug-in class runs after the plug-ins registered for the operation; a
     * validator class is added to the validators that the plug-ins add.
     */
    private static void runOperation(Object plugin, JSONObject in, JSONObject out) {
        JSONObject op = in.getJSONObject("operation");
        String entity = op.getString("entity");
        String key = op.getString("key");
        if (op.getString("type") != null) {
            OperationRegistry.setType(entity, key, op.getString("type"));
        }
        List<DynamicObject> bills = new ArrayList<>();
        JSONArray given = op.getJSONArray("bills");
        for (int i = 0; given != null && i < given.size(); i++) {
            Object b = given.get(i);
            if (b instanceof JSONObject) {
                DynamicObject d = MemoryStore.newEntity(entity);
                JsonData.fillResolved(d, (JSONObject) b);
                bills.add(d);
            } else {
                DynamicObject d = MemoryStore.get(entity, JsonData.value(b));
                if (d == null) {
                    throw new IllegalArgumentException("no stored " + entity + " with id " + b);
                }
                bills.add(d);
            }
        }
        OperateOption option = OperateOption.create();
        JSONObject opt = op.getJSONObject("option");
        if (opt != null) {
            for (String k : opt.keySet()) {
                option.setVariableValue(k, opt.getString(k));
            }
        }
        List<AbstractValidator> extra = new ArrayList<>();
        if (plugin instanceof AbstractOperationServicePlugIn) {
            OperationRegistry.register(entity, key, plugin.getClass().getName());
        } else {
            extra.add((AbstractValidator) plugin);
        }
        OperationResult result = OperationService.execute(key, entity, bills.toArray(new DynamicObject[0]), option, extra);
        out.put("operationResult", operationResult(result));
        JSONArray after = new JSONArray();
        for (DynamicObject b : bills) {
            after.add(JsonData.toJson(b));
        }
        out.put("bills", after);
    }

    /** An operation result as JSON: success, message, the ids done and every message with its level. */
    public static JSONObject operationResult(OperationResult r) {
        JSONObject o = new JSONObject(true);
        o.put("success", r.isSuccess());
        o.put("message", r.getMessage());
        o.put("successPkIds", JsonData.plain(r.getSuccessPkIds()));
        JSONArray messages = new JSONArray();
        for (IOperateInfo i : r.getAllErrorOrValidateInfo()) {
            JSONObject m = new JSONObject(true);
            m.put("level", String.valueOf(i.getLevel()));
            m.put("pk", JsonData.plain(i.getPkValue()));
            m.put("message", i.getMessage());
            messages.add(m);
        }
        o.put("messages", messages);
        return o;
    }

    // ---- other kinds ----

    private static Map<String, Object> mapOf(JSONObject params) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : params.entrySet()) {
            m.put(e.getKey(), e.getValue());
        }
        return m;
    }

    /** A JSON object as a plain map and an array as a plain list, all the way down; other values as they are. */
    private static Object plainJson(Object v) {
        if (v instanceof JSONObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                m.put(e.getKey(), plainJson(e.getValue()));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object x : (JSONArray) v) {
                list.add(plainJson(x));
            }
            return list;
        }
        return v;
    }

    /** "command": true (the default for an AbstractBillWebApiPlugin) sends the params as an AI command, else doCustomService. */
    private static void runWebApi(Object plugin, JSONObject in, JSONObject params, JSONObject out) {
        boolean command = in.get("command") == null ? plugin instanceof AbstractBillWebApiPlugin : in.getBooleanValue("command");
        if (plugin instanceof AbstractBillWebApiPlugin) {
            // "formId": the form the host binds the web API plug-in to.
            ((AbstractBillWebApiPlugin) plugin).setFormId(in.getString("formId"));
        }
        // the host hands the parameters on as plain maps and lists, the values as JSON gives them
        @SuppressWarnings("unchecked")
        Map<String, Object> plainParams = (Map<String, Object>) plainJson(params);
        if (command) {
            AICommandEvent e = new AICommandEvent(plugin, new AICommand(plainParams));
            ((AbstractBillWebApiPlugin) plugin).doAICommand(e);
            out.put("returned", JsonData.plain(e.getResult()));
        } else {
            out.put("returned", JsonData.plain(((IBillWebApiPlugin) plugin).doCustomService(plainParams)));
        }
    }

    /** "params": {"body", "id", "resend"}; the acker records how the message was settled. */
    private static void runMessage(MessageConsumer consumer, JSONObject params, JSONObject out) {
        final List<String> settled = new ArrayList<>();
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String id) {
                settled.add("ack " + id);
            }

            @Override
            public void deny(String id) {
                settled.add("deny " + id);
            }

            @Override
            public void discard(String id) {
                settled.add("discard " + id);
            }
        };
        Object body = params.get("body");
        // the body as the project publishes it: a map (or list) of plain values
        consumer.onMessage(JsonData.java(body), params.getString("id"),
                params.getBooleanValue("resend"), acker);
        out.put("acker", settled);
    }

    /** "params": {"filter": [{"propName", "value", "compareType"}], "customParam": {...}, "selectedObj": ...}. */
    private static ReportQueryParam queryParam(JSONObject params) {
        ReportQueryParam qp = new ReportQueryParam();
        JSONArray filter = params.getJSONArray("filter");
        for (int i = 0; filter != null && i < filter.size(); i++) {
            JSONObject f = filter.getJSONObject(i);
            Object value = f.get("value");
            if (value instanceof JSONObject && ((JSONObject) value).containsKey("@ref")) {
                JSONObject r = (JSONObject) value;
                value = MemoryStore.get(r.getString("@ref"), JsonData.value(r.get("id")));
            } else {
                value = JsonData.value(value);
            }
            qp.getFilter().addFilterItem(f.getString("propName"), value,
                    f.getString("compareType") == null ? "=" : f.getString("compareType"));
        }
        if (params.getJSONObject("customParam") != null) {
            qp.getCustomParam().putAll(params.getJSONObject("customParam"));
        }
        return qp;
    }

    /** Calls the plug-in's save (protected, as in the host) the way the host's import does. */
    private static Object callSave(BatchImportPlugin plugin, List<ImportBillData> rows, ImportLogger logger) {
        try {
            java.lang.reflect.Method save = BatchImportPlugin.class.getDeclaredMethod("save", List.class, ImportLogger.class);
            save.setAccessible(true);
            return save.invoke(plugin, rows, logger);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** "import": {"entity", "rows": [{"data": {...}, "startIndex": n}]}. */
    private static void runImport(BatchImportPlugin plugin, JSONObject in, JSONObject out) {
        JSONObject imp = in.getJSONObject("import");
        plugin.setBillFormId(imp.getString("entity"));
        List<ImportBillData> rows = new ArrayList<>();
        JSONArray given = imp.getJSONArray("rows");
        for (int i = 0; given != null && i < given.size(); i++) {
            JSONObject r = given.getJSONObject(i);
            rows.add(new ImportBillData(r.getJSONObject("data"), r.getIntValue("startIndex")));
        }
        ImportLogger logger = new ImportLogger();
        out.put("returned", JsonData.plain(callSave(plugin, rows, logger)));
        out.put("importLog", JsonData.plain(logger.getEntries()));
    }

    /**
     * "service": the name the ServiceFactory knows it by, "method": the method to call, "args": its arguments (each
     * converted to the parameter's type; an object {"@ref", "id"} is a copy of the stored entity, an object with
     * "@entity" a new entity of that number, an array of objects an entry's rows). The first public method of that
     * name and number of parameters is called; "argsAfter" shows the arguments after the call.
     */
    private static void runMicroService(Object plugin, JSONObject in, JSONObject out) throws Throwable {
        Object service = plugin;
        String name = in.getString("service");
        if (name != null) {
            Class<?> factory = Class.forName("kd.fi.er.servicehelper.ServiceFactory");
            service = factory.getMethod("getService", String.class).invoke(null, name);
        }
        JSONArray args = in.getJSONArray("args") == null ? new JSONArray() : in.getJSONArray("args");
        String methodName = in.getString("method");
        Method method = null;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.size()) {
                method = m;
                break;
            }
        }
        if (method == null && args.isEmpty()) {
            // A web action: the host calls it with the HTTP request and response ("params" as for a servlet).
            for (Method m : service.getClass().getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (m.getName().equals(methodName) && p.length == 2 && p[0] == javax.servlet.http.HttpServletRequest.class
                        && p[1] == javax.servlet.http.HttpServletResponse.class) {
                    final Object target = service;
                    final Method action = m;
                    ICustomApiServlet call = new ICustomApiServlet() {
                        @Override
                        public void doAction(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response) {
                            try {
                                action.invoke(target, request, response);
                            } catch (InvocationTargetException e) {
                                throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
                            } catch (IllegalAccessException e) {
                                throw new IllegalStateException(e);
                            }
                        }

                        @Override
                        public String getInputParameter() {
                            return null;
                        }

                        @Override
                        public String getOutputParameter() {
                            return null;
                        }
                    };
                    JSONObject params = in.getJSONObject("params") == null ? new JSONObject() : in.getJSONObject("params");
                    out.put("returned", ServletCall.run(call, params));
                    return;
                }
            }
        }
        if (method == null) {
            throw new IllegalArgumentException("no method " + methodName + " with " + args.size() + " arguments on "
                    + service.getClass().getName());
        }
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = argument(args.get(i), method.getParameterTypes()[i], method.getGenericParameterTypes()[i]);
        }
        try {
            out.put("returned", JsonData.plain(method.invoke(service, values)));
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            out.put("argsAfter", JsonData.plain(values));
        }
    }

    private static Object argument(Object given, Class<?> type, java.lang.reflect.Type generic) {
        if (given instanceof JSONObject && ((JSONObject) given).containsKey("@ref")) {
            JSONObject r = (JSONObject) given;
            return MemoryStore.get(r.getString("@ref"), JsonData.value(r.get("id")));
        }
        if (type == DynamicObject.class && given instanceof JSONObject) {
            JSONObject o = (JSONObject) given;
            DynamicObject d = MemoryStore.newEntity(o.getString("@entity"));
            JSONObject values = new JSONObject(o);
            values.remove("@entity");
            JsonData.fillResolved(d, values);
            return d;
        }
        if (type == kd.bos.dataentity.entity.DynamicObjectCollection.class && given instanceof JSONArray) {
            kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection();
            for (Object o : (JSONArray) given) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                JsonData.fillResolved(row, (JSONObject) o);
                rows.add(row);
            }
            return rows;
        }
        if (type == Object.class || type == java.util.Date.class || Map.class.isAssignableFrom(type)
                && type.isAssignableFrom(LinkedHashMap.class)) {
            return JsonData.java(given);
        }
        return com.alibaba.fastjson.util.TypeUtils.cast(given, generic, com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance());
    }
}
