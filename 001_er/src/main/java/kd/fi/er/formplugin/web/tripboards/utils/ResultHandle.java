/*
 * Handles progress-bar ticks for each trip-board indicator. Every public handle method reads the
 * task percent through ProgressBarHandler and polls until completion. On completion it stops the
 * bar, toggles panels and reads the JSON result cached in CacheManager under cachePrefix plus
 * resultKey. It then writes that result into labels, text fields, charts or custom controls,
 * clears the cache and either re-enables a control or starts the next indicator. The helpers share
 * the plugin's view, model and page cache, so calculation results must already be in CacheManager
 * when a tick reports completion.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.Chart;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.model.TripBoardsParams;
import kd.fi.er.formplugin.web.tripboards.plugins.TripFinanceBoardPlugin;

/**
 * 结果处理器工具类
 * 负责处理不同类型指标数据的结果回调、进度条管理、缓存清理等功能
 *
 * @see TripFinanceBoardPlugin
 */
public class ResultHandle {

    /**
     * Parsing and chaining errors are mostly logged here rather than rethrown, so a failing
     * indicator leaves its controls unchanged instead of breaking the event.
     */
    private static final Log logger = LogFactory.getLog(ResultHandle.class);

    // plugin 插件
    private final TripFinanceBoardPlugin plugin;
    // 进度条处理工具
    private final ProgressBarHandler progressBarHandler;
    // cache处理工具
    private final CacheManagerHelper cacheManagerHelper;
    // 视图管理工具
    private final ViewManager viewManager;

    /**
     * Keys of a result map are control keys, and their suffix picks the treatment in dealResult:
     * "_font" or "_font_mob" carries a style, "arrow" or "arrow_mob" carries up/down, and "_view"
     * carries visibility. ARROW_SUFFIX has no underscore, so any key ending in "arrow" counts.
     */
    private static final String FONT_SUFFIX = "_font";
    private static final String FONT_MOB_SUFFIX = "_font_mob";
    private static final String ARROW_SUFFIX = "arrow";
    private static final String VIEW_SUFFIX = "_view";
    private static final String ARROW_MOB_SUFFIX = "arrow_mob";
    private static final String UP = "up";
    private static final String DOWN = "down";
    private static final String UP_ARROW = "↑";
    private static final String DOWN_ARROW = "↓";
    /**
     * In in-depth analysis the result map is nested per control: "trend_text" holds the label map
     * and "trend_chart" holds the chart data for control "trend".
     */
    private static final String IN_DEPTH_TEXT_SUFFIX = "_text";
    private static final String IN_DEPTH_CHART_SUFFIX = "_chart";


    /**
     * All three helpers get the same plugin, so they act on the same view and page cache as this
     * class.
     */
    public ResultHandle(TripFinanceBoardPlugin plugin) {
        this.plugin = plugin;
        this.progressBarHandler = new ProgressBarHandler(plugin);
        this.cacheManagerHelper = new CacheManagerHelper(plugin);
        this.viewManager = new ViewManager(plugin);
    }

    /**
     * 设定刷新详情
     */
    private static class IntervalSetting {
        private final int interval;
        private final String[] keys;

        IntervalSetting(int interval, String... keys) {
            this.interval = interval;
            this.keys = keys;
        }

        public int getInterval() {
            return interval;
        }

        public String[] getKeys() {
            return keys;
        }
    }

    /**
     * 批量设置刷新间隔
     * @param settings 刷新间隔设定
     */
    private void setIntervalTimes(IntervalSetting... settings ){
        // Each setting is applied in order, and a key named in two settings ends with the later
        // interval.
        for (IntervalSetting setting : settings) {
            setIntervalTime(setting.getInterval(), setting.getKeys());
        }
    }

    /**
     * 动态设置控件刷新时间
     * 用于控制控件的自动刷新间隔
     * @param intervalTime 刷新时间间隔
     * @param key 需要设置刷新时间的控件标识
     */
    protected void setIntervalTime(Object intervalTime, String... key) {
        // One shared "itime" metadata map is pushed to every given control, so all keys get the
        // same interval; with no keys, nothing is updated.
        Map<String, Object> map = new HashMap<>();
        map.put("itime",intervalTime);
        IFormView view = plugin.getView();
        for (String s : key) {
            view.updateControlMetadata(s, map);
        }
    }

    /**
     * 处理地图区域指标的进度条回调
     * 检查地图相关任务是否完成，完成后显示结果并处理缓存
     *
     * @param progressEvent 进度条事件对象
     * @param params processBarEvent 事件携带数据
     */
    public void handleMapProgress(ProgressEvent progressEvent, TripBoardsParams params) throws Exception {
        // The completion check gets both the current percent and the result cache key, so the
        // result can be looked up before anything is shown.
        String taskPercent = progressBarHandler.getTaskPercent(params.getPercentKey());

        // Completion order matters. The list box is re-enabled, the bar is stopped and panels are
        // switched, then the map result is drawn. Only after that is the cache cleared and the
        // next indicator started.
        if (progressBarHandler.isComplete(taskPercent, params.getCachePrefix() + params.getResultKey())) {
            IFormView view = plugin.getView();
            view.setEnable(Boolean.TRUE, "listboxap");
            // 任务完成，进度条控件消失，展示结果
            dealProgressAndControlView(progressEvent, params);
            // Unlike the other handlers, the map result is read from the fixed key cachePrefix +
            // "map_result" rather than from resultKey.
            showMapResult(params.getCachePrefix());
            clearCurrentCache(params);
            startNextIndexOrUnLockBtn(params);
        } else {
            progressBarHandler.updateProgress(progressEvent, params.getPercentKey());
        }
    }


    /**
     * 处理地图区域类指标的地图结果展示
     * @param cachePrefix 缓存前缀
     */
    private void showMapResult(String cachePrefix) {
        Map<String, Object> dataResult = null;
        // The map result and its percent entry are removed only if parsing does not throw. On an
        // exception the error is logged, dataResult stays null and nothing is drawn.
        try {
            dataResult = (Map<String, Object>) JSONObject.parseObject(CacheManager.getSimpleDataCache
                    (cachePrefix + "map_result", String.class), Map.class);
            CacheManager.remove(Arrays.asList(cachePrefix + "map_result",
                    cachePrefix + "map_task_percent"));
        } catch (Exception e) {
            logger.error("map result error", e);
        }
        if (dataResult != null){
            dealResult(dataResult);
            setTravelOverviewData(dataResult);
        }
    }

    /**
     * 设置出行概要数据
     * 将查询结果设置到出行概要控件和航线控件中
     *
     * @param dataResult 指标计算返回结果
     */
    private void setTravelOverviewData(Map<String, Object> dataResult) {
        // The mere presence of "isMob", whatever its value, selects the mobile variants. The same
        // "returnData" value feeds both the overview control and the route-line control.
        CustomControl travelOverview = (CustomControl) plugin.getView().getControl
                (dataResult.containsKey("isMob") ? "traveloverview_mob" : "traveloverview");
        travelOverview.setData(dataResult.get("returnData"));
        CustomControl customline = (CustomControl) plugin.getView().getControl
                (dataResult.containsKey("isMob") ? "customline_mob" : "customline");
        customline.setData(dataResult.get("returnData"));
    }

    /**
     * 处理仅文本类型指标
     * 为不带图表的指标设置进度条
     *
     * @param event 进度条事件对象
     * @param params 指标参数
     */
    public void handleOnlyTextIndex(ProgressEvent event, TripBoardsParams params) {
        // Same polling pattern as the map handler, but only label and text values are written; no
        // chart is touched.
        String taskPercent = progressBarHandler.getTaskPercent(params.getPercentKey());
        if (progressBarHandler.isComplete(taskPercent, params.getCachePrefix() + params.getResultKey())) {
            dealProgressAndControlView(event, params);
            evalResult(params);
            clearCurrentCache(params);
            startNextIndexOrUnLockBtn(params);
        } else {
            progressBarHandler.updateProgress(event, params.getPercentKey());
        }
    }

    /**
     * 处理仅图表类型指标
     * 为带图表的指标设置进度条
     *
     * @param event 进度条事件对象
     * @param params 指标数据
     */
    public void handleOnlyChartIndex(ProgressEvent event, TripBoardsParams params) {
        String taskPercent = progressBarHandler.getTaskPercent(params.getPercentKey());
        if (progressBarHandler.isComplete(taskPercent, params.getCachePrefix() + params.getResultKey())) {
            dealProgressAndControlView(event, params);
            // In special mode the cached result is keyed by org dimension ("dept", "company",
            // "all"), and the current "orgchange" value picks which one is shown now.
            Boolean specialFlag = params.getSpecialFlag();
            if (specialFlag){
                IPageCache pageCache = plugin.getPageCache();
                Map<String,Map<String, Object>> map = (Map<String, Map<String, Object>>) JSONObject.parseObject
                        (CacheManager.getSimpleDataCache(params.getCachePrefix() + params.getResultKey(), String.class),
                                Map.class);
                Object type = plugin.getView().getModel().getValue("orgchange");
                if (map != null) {
                    // If the selected dimension is missing, map.get returns null and dealResult
                    // returns at once, while the chart below falls back to the empty chart map.
                    dealResult(map.get(type));
                    // All three dimensions are stored in the page cache as JSON under their own
                    // names, with the empty chart map standing in for any that are missing.
                    pageCache.put("dept", map.containsKey("dept") ?
                            JSONObject.toJSONString(map.get("dept")) :
                            JSONObject.toJSONString(TripBoardsUtil.getNullChartMap()));
                    pageCache.put("company",
                            map.containsKey("company") ?
                                    JSONObject.toJSONString(map.get("company")) :
                                    JSONObject.toJSONString(TripBoardsUtil.getNullChartMap()));
                    pageCache.put("all", map.containsKey("all") ?
                            JSONObject.toJSONString(map.get("all")) :
                            JSONObject.toJSONString(TripBoardsUtil.getNullChartMap()));
                    this.commandDeal(params.getControlKey(), map.containsKey(type) ? map.get(type) : TripBoardsUtil.getNullChartMap());
                }
            } else {
                // Without the special flag, the chart path decides between custom, in-depth and
                // plain chart output.
                evalChartResult(params);
            }
            clearCurrentCache(params);
            startNextIndexOrUnLockBtn(params);
        } else {
            progressBarHandler.updateProgress(event, params.getPercentKey());
        }
    }

    /**
     * 处理图表和文本混合类型指标
     * 适用于同时包含图表和文本结果的指标
     *
     * @param event 进度条事件对象
     * @param params 指标参数
     */
    public void handleChartAndTextIndex(ProgressEvent event, TripBoardsParams params) {
        // Text values are written first, then chart data. Both read the same cache entry, which is
        // cleared only afterwards.
        String taskPercent = progressBarHandler.getTaskPercent(params.getPercentKey());
        if (progressBarHandler.isComplete(taskPercent, params.getCachePrefix() + params.getResultKey())) {
            dealProgressAndControlView(event, params);
            evalResult(params);
            evalChartResult(params);
            clearCurrentCache(params);
            startNextIndexOrUnLockBtn(params);
        } else {
            progressBarHandler.updateProgress(event, params.getPercentKey());
        }
    }

    /**
     * 处理结果数据为集合的情况
     * 适用于结果集合需要字段进行赋值的场景，包括列表等
     * @param event 进度条事件对象
     * @param params 指标参数
     */
    public void handleCustomIndex(ProgressEvent event, TripBoardsParams params) {
        // For results that a custom control renders as a whole, such as lists.
        String taskPercent = progressBarHandler.getTaskPercent(params.getPercentKey());
        if (progressBarHandler.isComplete(taskPercent, params.getCachePrefix() + params.getResultKey())) {
            dealProgressAndControlView(event, params);
            evalCustom(params);
            clearCurrentCache(params);
            startNextIndexOrUnLockBtn(params);
        } else {
            progressBarHandler.updateProgress(event, params.getPercentKey());
        }
    }

    /**
     * 评估自定义结果数据
     * 处理自定义指标的结果集合展示
     *
     * @param params 指标参数
     */
    private void evalCustom(TripBoardsParams params) {
        Boolean specialFlag = params.getSpecialFlag();
        // In special mode the data comes from the page cache, not CacheManager. The entry named by
        // the current "discountchange" value is parsed as a JSON array and sent as {"data":
        // array}.
        if (specialFlag){
            CustomControl customControl = (CustomControl)plugin.getView().getControl(params.getControlKey());
            if(customControl != null){
                Map<String, Object> map = new HashMap<>(4);
                map.put("data", JSONObject.parseArray(plugin.getPageCache().get(plugin.getView().getModel()
                        .getValue("discountchange").toString())));
                customControl.setData(map);
            }
        } else {
            // The whole result map is sent to every control in controlKeys, or to controlKey when
            // that list is null or empty. Controls that do not exist are skipped.
            Map<String, Object> resutMap = (Map<String, Object>) JSONObject.parseObject(CacheManager.getSimpleDataCache
                    (params.getCachePrefix() + params.getResultKey(), String.class), Map.class);
            if (params.getControlKeys() != null && !params.getControlKeys().isEmpty()){
                for (String controlKey : params.getControlKeys()) {
                    CustomControl customControl = (CustomControl)plugin.getView().getControl(controlKey);
                    if(customControl != null){
                        customControl.setData(resutMap);
                    }
                }
            } else {
                CustomControl customControl = (CustomControl)plugin.getView().getControl(params.getControlKey());
                if(customControl != null){
                    customControl.setData(resutMap);
                }
            }

            // dealResult then runs on the same map, so any entries whose keys match labels, text
            // fields or suffix rules are applied as well.
            dealResult(resutMap);
        }

    }

    /**
     * 评估图表结果数据
     * 处理并展示图表类型指标的结果
     *
     * @param params 指标参数
     */
    private void evalChartResult(TripBoardsParams params) {
        Boolean customFlag = params.getCustomFlag();
        // With the custom flag, the chart result is rendered through the custom-control path
        // instead of as chart data.
        if (customFlag){
            evalCustom(params);
            return;
        }
        String tmpChartSuffix = IN_DEPTH_CHART_SUFFIX;
        Map<String, Object> commandResultMap = null;
        try {
            commandResultMap = (Map<String, Object>) JSONObject.parseObject(CacheManager.getSimpleDataCache
                            (params.getCachePrefix() + params.getResultKey(), String.class),
                    Map.class);
            // In in-depth mode each control gets its own sub-map: control "trend" receives the
            // value at "trend_chart". Otherwise the whole map is the chart data for controlKey.
            if (params.getInDepthAnalyse()) {
                if (params.getControlKeys() != null && !params.getControlKeys().isEmpty()){
                    for (String controlKey : params.getControlKeys()) {
                        commandDeal(controlKey, (Map<String, Object>)commandResultMap.get(controlKey + tmpChartSuffix));
                    }
                } else{
                    commandDeal(params.getControlKey(), (Map<String, Object>) commandResultMap.get
                            (params.getControlKey() + tmpChartSuffix));
                }
            } else {
                commandDeal(params.getControlKey(), commandResultMap);
            }
            // The full map is also passed to dealResult, so label-keyed entries in a chart result
            // are shown too.
            dealResult(commandResultMap);
        } catch (Exception e) {
            // On any exception, including a missing cache entry, only the main controlKey is reset
            // to the empty chart; the other controlKeys keep their old data.
            logger.error("updateChartData error", e);
            commandResultMap = TripBoardsUtil.getNullChartMap();
            this.commandDeal(params.getControlKey(), commandResultMap);
        }
    }

    /**
     * 评估常规结果数据
     * 处理并展示非图表类型的指标结果
     *
     * @param params 指标参数
     */
    private void evalResult(TripBoardsParams params) {
        try {
            String tempTextSuffix = IN_DEPTH_TEXT_SUFFIX;
            // getResultData wraps parse failures in a RuntimeException, which is caught and logged
            // below. A null result fails the instanceof check, so nothing is written.
            Object dataResult = getResultData(params.getCachePrefix(), params.getResultKey());
            if (dataResult instanceof Map) {
                Map<String, Object> dataMap = (Map<String, Object>) dataResult;
                // In in-depth mode only the "<controlKey>_text" sub-map of each control is
                // applied; a missing sub-map is null and is skipped by dealResult.
                if (params.getInDepthAnalyse()) {
                    if (params.getControlKeys() != null && !params.getControlKeys().isEmpty()) {
                        for (String controlKey : params.getControlKeys()) {
                            dealResult((Map<String, Object>) dataMap.get(controlKey + tempTextSuffix));
                        }
                    } else {
                        dealResult((Map<String, Object>) dataMap.get(params.getControlKey() + tempTextSuffix));
                    }
                } else {
                    dealResult(dataMap);
                }
            }

        } catch (Exception ex) {
            logger.error("eval result error", ex);
        }
    }

    /**
     * 处理进度条并控制视图显示/隐藏
     *
     * @param event 进度条事件对象
     * @param params 指标参数
     */
    private void dealProgressAndControlView(ProgressEvent event, TripBoardsParams params){
        // 先停止进度条，再切换视图显示
        progressBarHandler.stopProgressBar(event);
        // The lists are applied first and the single keys last, and showing comes after hiding. A
        // key that is both in hideFlexKeys and equal to showFlexKey therefore ends up visible.
        if (params.getShowFlexKeys() != null && !params.getShowFlexKeys().isEmpty()) {
            for (String key : params.getShowFlexKeys()) {
                viewManager.setViewVisibility(Boolean.TRUE, key);
            }
        }
        if (params.getHideFlexKeys() != null && !params.getHideFlexKeys().isEmpty()) {
            for (String key : params.getHideFlexKeys()) {
                viewManager.setViewVisibility(Boolean.FALSE, key);
            }
        }
        viewManager.setViewVisibility(Boolean.FALSE, params.getHideFlexKey());
        viewManager.setViewVisibility(Boolean.TRUE, params.getShowFlexKey());
    }

    /**
     * 启动下一个指标计算或解锁按钮
     * 根据当前指标是否为最后一个决定执行操作
     *
     * @param params 指标参数
     */
    private void startNextIndexOrUnLockBtn(TripBoardsParams params){
        try {
            // On the last indicator only enableKey is re-enabled. Otherwise the next calculation
            // is started through nextExecuteKey before its progress bar is started, so the bar has
            // a task to poll.
            Boolean last = params.getLast();
            if (last) {
                plugin.getView().setEnable(Boolean.TRUE, params.getEnableKey());
            } else {
                DataProcessUtils.processingUnit(plugin.getView().getModel(), params.getNextExecuteKey(), plugin.getPageCache());
                progressBarHandler.startProgressBar(params.getStartProgressBarKey());
                // The new progress bar gets an "itime" of 500 through the same metadata update
                // used by setIntervalTime.
                setIntervalTimes(new IntervalSetting(500, params.getStartProgressBarKey()));
            }
        } catch (Exception ex){
            // Any exception while chaining is only logged, so the following indicators are not
            // started and the enable control is not re-enabled.
            logger.error("stare next index error", ex);
        }
    }

    /**
     * 清理当前指标缓存
     *
     * @param params 指标参数
     */
    private void clearCurrentCache(TripBoardsParams params){
        // Cache entries are cleared only when the indicator's clear-cache flag is set; otherwise
        // they stay for later reads.
        if (params.getClearCache()) {
            cacheManagerHelper.clearCache(params.getResultKey(), params.getPercentKey());
        }
    }

    /**
     * 获取结果数据
     * 从缓存中获取指标结果数据
     *
     * @param cachePrefix 缓存前缀
     * @param resultKey 结果键
     * @return Object 结果数据对象
     */
    private Object getResultData(String cachePrefix, String resultKey) {
        try {
            // The parsed map is returned as Object, and any parse exception is rethrown unchecked
            // for the caller to handle.
            return (Map<String, Object>) JSONObject.parseObject(CacheManager.getSimpleDataCache
                    (cachePrefix + resultKey, String.class), Map.class);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 处理图表命令数据
     * 将指标计算结果应用到指定的图表控件上
     *
     * @param controlKey    图表控件标识
     * @param commandResultMap 计算结果数据
     */
    public void commandDeal(String controlKey, Map<String, Object> commandResultMap) {
        // controlKey must name a Chart control, because the control is cast without a check. The
        // chart is cleared and refreshed before the new data is pushed.
        Control chartControl = plugin.getControl(controlKey);
        Chart chart = (Chart) chartControl;
        chart.clearData();
        chart.refresh();
        // A null or empty result is replaced with the empty chart map, so the chart always
        // receives a data property.
        commandResultMap = commandResultMap != null && !commandResultMap.isEmpty() ? commandResultMap : TripBoardsUtil.getNullChartMap();
        IClientViewProxy clientViewProxy = plugin.getView().getService(IClientViewProxy.class);
        // The data is set as a client-side field property of the chart through the view's client
        // proxy.
        clientViewProxy.setFieldProperty(chart.getKey(), "data", commandResultMap);
    }

    /**
     * 处理指标计算返回的结果信息
     * 根据map内的信息设置各个标签、字体样式等
     *
     * @param dataResult 指标计算返回结果
     */
    public void dealResult(Map<String, Object> dataResult) {
        // Each entry key is taken as a control key. For {"total":"12","totalarrow":"up"}, "total"
        // gets the text "12" and "totalarrow" gets an arrow. Every key is also checked against the
        // font and view suffix rules.
        if (dataResult == null || dataResult.isEmpty()) {
            return;
        }
        IFormView view = plugin.getView();
        for (Map.Entry<String, Object> entry : dataResult.entrySet()) {
            String key = entry.getKey();
            Control control = plugin.getControl(key);
            Object value = entry.getValue();

            if (!key.endsWith(ARROW_SUFFIX) && !key.endsWith(ARROW_MOB_SUFFIX) && control instanceof Label) {
                Label label = (Label) control;
                // String.valueOf turns a null value into the text "null" rather than failing.
                label.setText(String.valueOf(value));
            }
            if (control instanceof TextEdit) {
                // Text fields are set through the model with value.toString(), not on the control
                // itself.
                plugin.getView().getModel().setValue(key, value.toString());
            }
            setArrowDirection(key, control, value, view);
            setFontClolor(key, value, view);
            setViewVisable(key, value, view);
        }
    }

    private void setViewVisable(String key, Object value, IFormView view) {
        // For "panel_view" mapped to "true", the control "panel" is shown. Boolean.valueOf is
        // case-insensitive, and any other text hides it. Nothing happens if the stripped control
        // does not exist.
        if (key.endsWith(VIEW_SUFFIX)) {
            if (view.getControl(key.replace(VIEW_SUFFIX, "")) != null) {
                view.setVisible(Boolean.valueOf(value.toString()), key.replace(VIEW_SUFFIX, ""));
            }
        }
    }

    private static void setArrowDirection(String key, Control control, Object value, IFormView view) {
        if ((key.endsWith(ARROW_SUFFIX) || key.endsWith(ARROW_MOB_SUFFIX)) && control instanceof Label) {
            Label label = (Label) control;
            // Only the exact values "up" and "down" produce arrows; any other value clears the
            // label text.
            String direction = UP.equals(value) ? UP_ARROW : (DOWN.equals(value) ? DOWN_ARROW : "");
            label.setText(direction);
            Map<String, Object> metadata = new HashMap<>();
            // One encoded style string is used for "up" and the other for every other value,
            // including "down" and unknown values.
            metadata.put("cstyles", UP.equals(value) ? "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiNGRjUyNTI7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=" : "eyJ0eXBlIjowLCJjb250ZW50IjoiXG5cbiQge1xuwqDCoGNvbG9yOiMwMEI5Mjg7XG4gIGZvbnQtd2VpZ2h0OjYwMDtcbiAgZm9udC1mYW1pbHk6UGluZ0ZhbmdTQy1TZW1pYm9sZDtcbsKgfVxuIn0=");
            view.updateControlMetadata(key, metadata);
        }
    }

    private static void setFontClolor(String key, Object value, IFormView view) {
        if (key.endsWith(FONT_SUFFIX) || key.endsWith(FONT_MOB_SUFFIX)) {
            // Only "_font" is removed, so "total_font" styles "total" while "total_font_mob"
            // styles "total_mob". The value is passed as the "cstyles" metadata unchanged.
            String newKey = key.replace(FONT_SUFFIX, "");
            Map<String, Object> map = new HashMap<>();
            map.put("cstyles", value);
            view.updateControlMetadata(newKey, map);
        }
    }
}
