package kd.fi.er.formplugin.web.tripboards;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.Chart;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.runner.JsonData;
import kd.bos.stub.runner.Runner;
import kd.fi.er.formplugin.web.tripboards.model.TripBoardsParams;
import kd.fi.er.formplugin.web.tripboards.plugins.TripFinanceBoardPlugin;
import kd.fi.er.formplugin.web.tripboards.utils.ProgressBarEventHandler;

/**
 * Test support: a trip board form opened as the host opens it, with its controls' kinds, and the page's polling of
 * the started progress bars (the host asks each started bar's listeners for their progress until the bars stop).
 */
public final class BoardRun {

    public final FormView view;
    public final TripFinanceBoardPlugin plugin;

    private BoardRun(FormView view, TripFinanceBoardPlugin plugin) {
        this.view = view;
        this.plugin = plugin;
    }

    /**
     * Opens a new board form of the entity with the custom params, the fields' default values (form metadata) and the
     * controls' kinds.
     */
    public static BoardRun open(TripFinanceBoardPlugin plugin, String entity, Map<String, Object> customParams,
            Map<String, Object> defaults, Map<String, Class<? extends Control>> controls) {
        return open(plugin, entity, null, customParams, defaults, controls);
    }

    /** The same, with the store's data first (user 1 is the current user). */
    public static BoardRun open(TripFinanceBoardPlugin plugin, String entity, String storeJson,
            Map<String, Object> customParams, Map<String, Object> defaults, Map<String, Class<? extends Control>> controls) {
        return create(plugin, entity, storeJson, customParams, defaults, controls).start();
    }

    /** The form before it opens, for a control state the form metadata gives (the tab page shown first). */
    public static BoardRun create(TripFinanceBoardPlugin plugin, String entity, String storeJson,
            Map<String, Object> customParams, Map<String, Object> defaults, Map<String, Class<? extends Control>> controls) {
        Runner.reset();
        kd.bos.context.RequestContext.get().setUserId("1");
        if (storeJson != null) {
            JsonData.loadStore(JSON.parseObject(storeJson));
        }
        // the city coordinates table of the map panel, empty
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("er"), "DROP ALL OBJECTS");
        kd.bos.db.DB.execute(kd.bos.db.DBRoute.of("er"),
                "CREATE TABLE T_ER_LON_LAT (FCITYNAME VARCHAR(50), FLONGITUDE DECIMAL(12,6), FLATITUDE DECIMAL(12,6))");
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId(entity);
        if (customParams != null) {
            sp.getCustomParams().putAll(customParams);
        }
        FormDataModel model = new FormDataModel(entity);
        if (defaults != null) {
            defaults.forEach(model.getDataEntity()::set);
        }
        FormView view = new FormView(sp, model);
        for (String key : plugin.getProgressBarKeys()) {
            view.setControlType(key, ProgressBar.class);
            declareResultControls(view, key);
        }
        view.setControlType("org", kd.bos.form.field.OrgEdit.class);
        view.setControlType("dataperiod_startdate", kd.bos.form.field.DateEdit.class);
        view.setControlType("dataperiod_enddate", kd.bos.form.field.DateEdit.class);
        view.setControlType("listboxap", kd.bos.ext.form.control.Listbox.class);
        for (String key : new String[] {"traveloverview", "customline", "traveloverview_mob", "customline_mob"}) {
            view.setControlType(key, CustomControl.class);
        }
        if (controls != null) {
            controls.forEach(view::setControlType);
        }
        view.addPlugin(plugin);
        return new BoardRun(view, plugin);
    }

    /** Opens the form as new. */
    public BoardRun start() {
        view.open(false);
        return this;
    }

    /**
     * The kind of the controls a bar's result is drawn on, as the board's form metadata declares them: charts for the
     * chart results, custom controls for the custom (list) results.
     */
    @SuppressWarnings("unchecked")
    private static void declareResultControls(FormView view, String barKey) {
        TripBoardsParams params = ProgressBarConfig.getParamsForBarKey(barKey);
        if (params == null) {
            return;
        }
        List<String> custom;
        try {
            Field f = ProgressBarEventHandler.class.getDeclaredField("customIndexList");
            f.setAccessible(true);
            custom = (List<String>) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Class<? extends Control> kind = custom.contains(barKey) || Boolean.TRUE.equals(params.getCustomFlag())
                ? CustomControl.class : Chart.class;
        List<String> keys = new ArrayList<>();
        if (params.getControlKeys() != null) {
            keys.addAll(params.getControlKeys());
        }
        keys.add(params.getControlKey());
        for (String key : keys) {
            if (key != null && !key.isEmpty()) {
                view.setControlType(key, kind);
            }
        }
    }

    /** Polls the started progress bars until none is started, or the time runs out; true when all stopped. */
    public boolean poll(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            boolean running = false;
            for (String key : plugin.getProgressBarKeys()) {
                Control c = view.getControl(key);
                if (c instanceof ProgressBar && Boolean.TRUE.equals(c.getState().get("started"))) {
                    running = true;
                    plugin.onProgress(new ProgressEvent(c));
                }
            }
            if (!running) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
