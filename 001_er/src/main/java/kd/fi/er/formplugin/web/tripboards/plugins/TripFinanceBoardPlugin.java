/*
 * Extends the board for finance use. A query runs as a chain of progress bars, each loading one
 * indicator block (plane, hotel, train, vehicle, expense spread, rank, map, year-on-year) into the
 * page cache. A query click clears the user's cache, checks the input, and disables the query
 * button and side list while the bars run. It then starts the first bar with the plane unit. Each
 * progress callback runs under a distributed lock per user and page, and uses the static order map
 * to pass work on. Errors set the failing bar's percent to 100 with an empty result, or stop
 * everything and re-enable the controls. Closing or releasing the page clears the user's cached
 * data.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.Chart;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.fi.er.formplugin.web.tripboards.ProgressBarConfig;
import kd.fi.er.formplugin.web.tripboards.model.TripBoardsParams;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;
import kd.fi.er.formplugin.web.tripboards.utils.CacheManagerHelper;
import kd.fi.er.formplugin.web.tripboards.utils.DataProcessUtils;
import kd.fi.er.formplugin.web.tripboards.utils.EventValidator;
import kd.fi.er.formplugin.web.tripboards.utils.ProgressBarEventHandler;
import kd.fi.er.formplugin.web.tripboards.utils.ProgressBarHandler;
import kd.fi.er.formplugin.web.tripboards.utils.ResultHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;
import kd.fi.er.formplugin.web.tripboards.utils.ViewManager;

/**
 * @Description 财务动态表单基类
 */
public class TripFinanceBoardPlugin extends TripBoardPlugin implements ProgresssListener, ListboxClickListener {

    /**
     * Logger for query and progress-callback failures of the finance board.
     */
    private static final Log logger = LogFactory.getLog(TripFinanceBoardPlugin.class);

    /**
     * The helper objects below are created with this plugin and hold a reference to it. They share
     * its view, model and page cache instead of keeping their own state.
     */
    protected final CacheManagerHelper cacheManagerHelper = new CacheManagerHelper(this);

    protected final EventValidator eventValidator = new EventValidator(this);

    protected final ProgressBarHandler progressBarHandler = new ProgressBarHandler(this);

    protected final ResultHandle resultHandle = new ResultHandle(this);

    protected final ViewManager viewManager = new ViewManager(this);

    /**
     * 只需要维护一套下面定义的加载页面的这些数组 ！！！！！
     */
    private static final String[] PROGRESS_BAR_KEYS = new String[]{
            "plane_expense_progressbar",
            "train_expense_progressbar",
            "hotel_expense_progressbar",
            "v_expense_progressbar",
            "expense_progressbar",
            "all_expense_progressbar",
            "map_progressbar",
            "yoy_progressbar"
    };

    private static final String[] PERCENTS_KEYS = new String[]{
            "train_task_percent",
            "plane_task_percent",
            "hotel_task_percent",
            "vehicle_task_percent",
            "expense_task_percent",
            "all_expense_task_percent",
            "yoy_task_percent",
            "map_task_percent"
    };

    /**
     * Lazily built once and then shared by every instance of this class. It maps each progress-bar
     * key to its settings array.
     */
    private static Map<String, String[]> indexOrderMap;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册
        addItemClickListeners("toolbarap");
        // Progress bars are registered here, before any query can start one in
        // initializePageCacheForQuery.
        this.progressBarHandler.registerProgressBars();
        Listbox listboxap = this.getControl("listboxap");
        if (listboxap != null) {
            listboxap.addListboxClickListener(this);
        }
    }

    /**
     * @return 进度条key数组
     */
    public String[] getProgressBarKeys() {
        return PROGRESS_BAR_KEYS;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The UI runs first so the progress containers are hidden before the user cache is cleared
        // and titles are written.
        initializeUIComponents();
        initializeUserData();
    }

    /**
     * @description:初始化ui组件加载
     */
    private void initializeUIComponents() {
        // Every progress container and the hot-routes panel start hidden; finalQuery shows the
        // bars when a query runs.
        viewManager.setViewVisibility(false,
                "plane_flex_progressbar", "train_flex_progressbar", "hotel_flex_progressbar",
                "vehicle_flex_progressbar", "expense_flex_progressbar", "all_expense_flex_progress",
                "yoy_flex_progressbar", "map_flex_progress", "customline");
        Control listboxap = this.getControl("listboxap");
        if (listboxap != null) {
            Listbox listbox = (Listbox) listboxap;
            List<ListboxItem> listboxItems = createListboxItems();
            listbox.addItems(listboxItems);
        }
    }

    /**
     * @return {@link List<ListboxItem>}
     * @description:创建左侧列表项
     */
    private List<ListboxItem> createListboxItems() {
        // The two item ids must match those tested in listboxClick, or that item would switch no
        // panel.
        List<ListboxItem> listboxItems = new ArrayList<>(16);
        listboxItems.add(new ListboxItem("traveloverviewbtn", ResManager.loadKDString("商旅出行", "TripBoard_16", "fi-er-business", new Object[0])));
        listboxItems.add(new ListboxItem("popularroutesbtn", ResManager.loadKDString("热门航线", "TripBoard_17", "fi-er-business", new Object[0])));
        return listboxItems;
    }

    /**
     * @description:初始化用户数据
     */
    private void initializeUserData() {
        final long currUserId = RequestContext.get().getCurrUserId();
        // Clears any earlier cached results for this user and page, so a new form does not show
        // stale indicator data.
        cacheManagerHelper.clearUserCache(currUserId, this.getPageCache());

        IDataModel model = this.getModel();
        initializeModelTitles(model);
    }

    /**
     * 初始化模型标题
     *
     * @param model 数据模型
     */
    private void initializeModelTitles(IDataModel model) {
        model.setValue("yoy_title", ResManager.loadKDString("商旅费用同比分析（元）", "TripBoard_13", "fi-er-business", new Object[0]));
        //双端组织标题
        if (model.getDataEntity().containsProperty("all_rank_title")) {
            model.setValue("all_rank_title", ResManager.loadKDString("商旅总体费用及排名（元）", "TripBoard_12", "fi-er-business", new Object[0]));
        }

        model.setValue("trip_expense_title", ResManager.loadKDString("商旅费用分布（元）", "TripBoard_11", "fi-er-business", new Object[0]));
        model.setValue("v_title", ResManager.loadKDString("用车费用统计（元）", "TripBoard_14", "fi-er-business", new Object[0]));

        // 商旅出行概览
        model.setValue("j_title", ResManager.loadKDString("商旅出行概览", "TripBoard_23", "fi-er-business", new Object[0]));
        // 机票费用统计
        model.setValue("p_expense_title", ResManager.loadKDString("机票费用统计", "TripBoard_24", "fi-er-business", new Object[0]));
        // 酒店费用统计
        model.setValue("h_expense_title", ResManager.loadKDString("酒店费用统计", "TripBoard_25", "fi-er-business", new Object[0]));
        // 火车费用统计
        model.setValue("t_expense_title", ResManager.loadKDString("火车费用统计", "TripBoard_26", "fi-er-business", new Object[0]));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        final long currUserId = RequestContext.get().getCurrUserId();
        // beforeClosed and pageRelease do the same cleanup, so cached data is also removed when
        // the page is released without closing.
        cacheManagerHelper.clearUserDataOnClose(currUserId, this.getPageCache());
    }

    @Override
    public void pageRelease(EventObject e) {
        final long currUserId = RequestContext.get().getCurrUserId();
        cacheManagerHelper.clearUserDataOnClose(currUserId, this.getPageCache());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 查询报表
        if ("querydata".equals(itemKey)) {
            final long currUserId = RequestContext.get().getCurrUserId();
            // 每次都清理缓存
            cacheManagerHelper.clearUserCache(currUserId, this.getPageCache());
            if (!eventValidator.validateQuery()) {
                // Cancelling here means itemClick never reaches commonFinanceQuery for an invalid
                // query.
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 查询工具条点击
        if ("querydata".equals(itemKey)) {
            commonFinanceQuery(itemKey);
        }
    }

    /**
     * 通用查询方法
     *
     * @param itemKey 操作工具条key（一般查询按钮）
     */
    protected void commonFinanceQuery(String itemKey) {
        List<String> chartKeys = Arrays.asList("all_expense_bar", "expense_pre_anlybar");
        // Only these two charts are emptied and refreshed before the new query starts.
        clearChartData(chartKeys);
        finalQuery(itemKey);
    }

    /**
     * @param itemKey 操作工具条key（一般查询按钮）
     * @description:最终查询
     */
    protected void finalQuery(String itemKey) {
        // Passing false disables the query button and the side list; firstQueryErrFun or a handler
        // re-enables them later.
        disableButtons(false, itemKey, "listboxap");
        toggleProgressBarsVisibility(Boolean.TRUE);
        progressBarHandler.setOriginPercent();
        viewManager.setViewVisibility(Boolean.FALSE, "customline");
        viewManager.setViewVisibility(Boolean.TRUE, "traveloverview");
        // Both custom controls are emptied so the new results replace the old ones.
        setNullForCustom("traveloverview");
        setNullForCustom("customline");
        initializePageCacheForQuery();
    }

    public String[] getPercentsKeys() {
        return PERCENTS_KEYS;
    }

    protected void clearChartData(List<String> controlKey) {
        for (String key : controlKey) {
            final Control chartControl = this.getControl(key);
            if (chartControl instanceof Chart) {
                final Chart chart = (Chart) chartControl;
                chart.clearData();
                chart.refresh();
            }
        }
    }

    /**
     * @param isVisible 是否可见
     * @description:切换进度条可见性
     */
    protected void toggleProgressBarsVisibility(boolean isVisible) {
        viewManager.setViewVisibility(isVisible,
                "plane_flex_progressbar", "train_flex_progressbar", "hotel_flex_progressbar",
                "vehicle_flex_progressbar", "expense_flex_progressbar", "all_expense_flex_progress",
                "yoy_flex_progressbar", "map_flex_progress"
        );

        viewManager.setViewVisibility(!isVisible,
                "plane_expense_flex", "train_expense_flex", "hotel_expense_flex",
                "vehicle_expense_down_flex", "vehicle_pie_flex", "travelexpense_pie_flex",
                "all_expense_flex", "yoy_anal_flex", "map_total_flex"
        );
    }

    /**
     * @description:初始化查询时的page_cache
     */
    protected void initializePageCacheForQuery() {
        // first starts empty so the catch can tell whether the chain had started. If the failure
        // happens before it is set, the bars are hidden, the buttons re-enabled and the message shown.
        String first = "";
        try {
            putQueryParam(getPageCache().getPageId());
            Map<String, String[]> map = returnIndexOrder();
            Set<String> keySet = map.keySet();
            // The map keeps insertion order, so the first key is "plane_expense_progressbar",
            // which matches the PLANE unit from designFirstProgress.
            first = new ArrayList<>(keySet).get(0);
            progressBarHandler.startProgressBar(first);
            //  设置第一个进度条的类型和CacheKey
            DataProcessUtils.processingUnit(this.getModel(), designFirstProgress(), this.getPageCache());
        } catch (Exception ex) {
            logger.error("异步查询失败:", ex);
            if (first.isEmpty()) {
                toggleProgressBarsVisibility(Boolean.FALSE);
                firstQueryErrFun();
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行查询失败，失败原因为: %1$s", "TripOtherFormPlugin_14", "fi-er-business", new Object[0]), ex.getMessage()));
                return;
            }
            // Once the first bar has been chosen, the failure is handled like any other bar
            // failure.
            stopCurrentProgress(first, ex);
        }
    }

    /**
     * 首次查询失败
     */
    protected void firstQueryErrFun() {
        disableButtons(Boolean.TRUE, "querydata", "listboxap");
    }

    /**
     * @param pageId 页面唯一ID
     * @description:记录查询参数
     */
    protected void putQueryParam(String pageId) {
        cacheManagerHelper.putPageQueryParam(pageId);
    }

    /**
     * @param enable 是否可用
     * @param keys   控件key
     * @description:设置多个控件可用或不可用
     */
    protected void disableButtons(boolean enable, String... keys) {
        // The flag is passed straight to setEnable, so false disables the listed controls despite
        // the method name.
        this.getView().setEnable(enable, keys);
    }

    /**
     * @param controlKey custom控件key
     * @description:清空custom控件数据
     */
    protected void setNullForCustom(String controlKey) {
        CustomControl customControl = this.getView().getControl(controlKey);
        if (customControl != null) {
            customControl.setData(null);
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("orgchange".equals(name)) {
            // Only the first change is read. A null value, or no cached JSON under that value's
            // string, leaves the view unchanged.
            final Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                return;
            }
            IPageCache pageCache = this.getPageCache();
            // The new org value's string is the page-cache key for that org's result JSON, which
            // is rendered again without a new query.
            String s = pageCache.get(newValue.toString());
            if (StringUtils.isBlank(s)) {
                return;
            }
            JSONObject dataJson = JSONObject.parseObject(s);
            resultHandle.dealResult(dataJson);
            resultHandle.commandDeal("all_expense_bar", dataJson);
        }
    }

    /**
     * 加载进度条事件问题
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // The lock name is the user id followed by the page id, so callbacks of one page run one
        // at a time.
        DLock dLock = DLock.create(RequestContext.get().getCurrUserId() + getPageCache().getPageId());
        Throwable e = null;
        try {
            // Waits up to 10000 ms; if the lock is not obtained, this progress event is dropped
            // without handling.
            if (dLock.tryLock(10000L)) {
                ProgressBar bar = (ProgressBar) progressEvent.getSource();
                String barKey = bar.getKey();
                try {
                    // 处理当前进度条事件
                    handleProgressBarEvent(barKey, progressEvent);
                } catch (Exception ex) {
                    // Errors from the handler are caught here so one failing bar does not stop the
                    // lock from being released.
                    onProgressErrFun(progressEvent, ex);
                }
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (dLock != null) {
                // Mirrors try-with-resources: when the body threw, an error from close is added as
                // suppressed instead of hiding the first one.
                if (e != null) {
                    try {
                        dLock.close();
                    } catch (Throwable closeError) {
                        e.addSuppressed(closeError);
                    }
                } else {
                    dLock.close();
                }
            }
        }

    }

    /**
     * @param key          key
     * @param progressEvent 事件
     * @description:处理每个进度条的具体事件
     */
    protected void handleProgressBarEvent(String key, ProgressEvent progressEvent) throws Exception {
        // A new handler is made per event; it shares the plugin's resultHandle, so results reach
        // the same view.
        ProgressBarEventHandler progressBarEventHandler = new ProgressBarEventHandler(resultHandle);
        // 获取顺序
        Map<String, String[]> map = returnIndexOrder();
        // 获取模型公用的
        String cachePrefix = TripBoardsUtil.returnCommonCacheFix(getPageCache()) + "_";
        progressBarEventHandler.handleProgressBarEvent(key, map.get(key), progressEvent, cachePrefix);
    }

    /**
     * @description: 初始化指标顺序
     */
    public Map<String, String[]> returnIndexOrder() {
        // After the first call the cached map is returned, so changes to the entries below only
        // apply once the class is loaded again.
        if (TripFinanceBoardPlugin.indexOrderMap != null) {
            return indexOrderMap;
        }
        final Map<String, String[]> indexOrder = new LinkedHashMap<>(16);
        // In each array, element two names another key of this map: plane points to hotel, hotel
        // to train, train to vehicle, then expense, all-expense, map and year-on-year. Element one
        // is the matching unit name.
        indexOrder.put("plane_expense_progressbar", new String[]{"HOTEL", "hotel_expense_progressbar", "false", ""});
        indexOrder.put("train_expense_progressbar", new String[]{"VEHICLE", "v_expense_progressbar", "false", ""});
        indexOrder.put("hotel_expense_progressbar", new String[]{"TRAIN", "train_expense_progressbar", "false", ""});
        indexOrder.put("v_expense_progressbar", new String[]{"EXPENSE_SPREAD", "expense_progressbar", "false", ""});
        indexOrder.put("expense_progressbar", new String[]{"EXPENSE_RANK", "all_expense_progressbar", "false", ""});
        indexOrder.put("all_expense_progressbar", new String[]{"MAP", "map_progressbar", "false", ""});
        indexOrder.put("map_progressbar", new String[]{"YOY", "yoy_progressbar", "false", ""});
        // The year-on-year entry is the only one with "true" and "querydata", and it names no
        // further unit or bar.
        indexOrder.put("yoy_progressbar", new String[]{"", "", "true", "querydata"});
        indexOrderMap = indexOrder;
        return indexOrder;
    }

    /**
     * 左侧点击事件
     */
    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        String itemId = listboxEvent.getItemId();
        // Matching ignores case, and only one of the two panels is visible at a time. Any other
        // item id changes nothing.
        if ("popularroutesbtn".equalsIgnoreCase(itemId)) {
            viewManager.setViewVisibility(Boolean.FALSE, "traveloverview");
            viewManager.setViewVisibility(Boolean.TRUE, "customline");
        } else if ("traveloverviewbtn".equalsIgnoreCase(itemId)) {
            viewManager.setViewVisibility(Boolean.FALSE, "customline");
            viewManager.setViewVisibility(Boolean.TRUE, "traveloverview");
        }
    }

    /**
     * @return :返回org字段key
     */
    public String returnOrgKey() {
        return "org";
    }

    /**
     * @return :返回开始日期字段key
     */
    public String returnStartDateKey() {
        return "dataperiod_startdate";
    }

    /**
     * @return :返回结束日期字段key
     */
    public String returnEndDateKey() {
        return "dataperiod_enddate";
    }

    protected String designFirstProgress() {
        // Must name the unit of the first key in returnIndexOrder, so an override should keep the
        // two in step.
        return UnitType.PLANE.toString();
    }

    /**
     * 当前加载进度条出错处理
     *
     * @param progressEvent 进度条事件
     * @param ex            异常信息
     */
    protected void onProgressErrFun(ProgressEvent progressEvent, Exception ex) {
        logger.error("指标回调报错:", ex);
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        String barKey = bar.getKey();
        // Uses the bar that raised the event as the failing bar.
        stopCurrentProgress(barKey, ex);
    }

    /**
     * @param currentBarKey 当前进度条
     * @param ex            异常信息
     * @description:停止当前加载的进度条
     */
    private void stopCurrentProgress(String currentBarKey, Exception ex) {
        Map<String, String[]> map = returnIndexOrder();
        final List<String> keyList = new ArrayList<>(map.keySet());
        int index = keyList.indexOf(currentBarKey);
        // A key outside the index order is ignored.
        if (index != -1) {
            TripBoardsParams params = ProgressBarConfig.getParamsForBarKey(currentBarKey, map.get(currentBarKey));
            if (params != null) {
                // The copy handed back carries no prefix; the page's own is the one its handlers use.
                params.setCachePrefix(TripBoardsUtil.returnCommonCacheFix(getPageCache()) + "_");
                final String percentKey = params.getPercentKey();
                IPageCache pageCache = this.getPageCache();
                // 将百分比设置为 100%
                pageCache.put(params.getCachePrefix() + percentKey, "100");
                // 清空结果值
                pageCache.put(params.getCachePrefix() + params.getResultKey(), "");
            } else {
                // 停止当前进度条并隐藏进度条
                progressBarHandler.stopProgressBar(currentBarKey);
                toggleProgressBarsVisibility(Boolean.FALSE);
                firstQueryErrFun();
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("执行查询失败，失败原因为: %1$s", "TripOtherFormPlugin_14", "fi-er-business", new Object[0]), ex.getMessage()));
            }
        }
    }

}
