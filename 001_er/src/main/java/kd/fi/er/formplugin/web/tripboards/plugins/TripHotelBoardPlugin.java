/*
 * Drives a hotel-expense dashboard form. On creation it copies the organisation and date range
 * passed by the opening form, caps both date pickers at today, sets five panel titles and, if
 * validation passes, starts a query at once; the toolbar query item does the same after clearing
 * the user's cache. A query empties the old charts, swaps the chart panels for their progress
 * panels, resets the percentages and writes the query parameters to the page cache. Progress
 * events are then handled one at a time per user and page under a distributed lock, following the
 * bar chain given by returnIndexOrder. A change of the orgchange field redraws the expense chart
 * from JSON already held in the page cache, without a new query.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;

public class TripHotelBoardPlugin extends TripFinanceBoardPlugin {

    private static final Log logger = LogFactory.getLog(TripHotelBoardPlugin.class);

    /**
     * Progress bar keys for the five indicators; each must match a key in returnIndexOrder
     * exactly, including h_popularhotel_progresbar as spelled.
     */
    private static final String[] HOTEL_BOARD_PROGRESS_BAR_KEY =
        {"h_expense_progressbar", "h_trend_progressbar", "h_popularcity_progressbar",
            "h_duplicate_progressbar", "h_popularhotel_progresbar"};

    /**
     * Percent keys for the same five indicators, listed in the same order as the bar keys.
     */
    private static final String[] HOTEL_BOARD_PROGRESS_PERCENT_KEY =
        {"trip_hotel_expense_percent", "trip_hotel_trend_analyse_percent",
            "trip_hotel_popular_city_percent", "trip_hotel_duplicate_order_percent",
            "trip_hotel_popular_hotel_percent"};

    /**
     * Toolbar item that runs the query; it is also the fourth element of the last entry in
     * returnIndexOrder and is passed to disableButtons.
     */
    private static final String ITEM_KEY = "querytriphoteldata";

    /**
     * Static, so it is built once by returnIndexOrder and then shared by every instance of this
     * class.
     */
    private static Map<String, String[]> hotelIndexOrderMap;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap"});
        progressBarHandler.registerProgressBars();
    }

    @Override
    public String[] getProgressBarKeys() {
        return HOTEL_BOARD_PROGRESS_BAR_KEY;
    }


    @Override
    public void afterCreateNewData(EventObject e) {

        IFormView view = getView();

        // Progress panels start hidden; toggleProgressBarsVisibility shows them only once a query
        // starts.
        viewManager.setViewVisibility(Boolean.FALSE, "h_expexpense_flex", "h_trend_progress_flex",
            "h_popularcity_pro_flex", "h_duplicate_pro_flex", "h_popular_hotel_pro_flex");

        FormShowParameter formShowParameter = view.getFormShowParameter();
        IDataModel model = getModel();
        model.setValue("org", formShowParameter.getCustomParam("rootOrg"));
        model.setValue("dataperiod_startdate", formShowParameter.getCustomParam("dataperiod_startdate"));
        model.setValue("dataperiod_enddate", formShowParameter.getCustomParam("dataperiod_enddate"));

        // Both ends of the data period are capped at today's date, so neither picker accepts a
        // future day.
        LocalDate now = LocalDate.now();
        DateEdit tripDate = (DateEdit) this.getControl("dataperiod_enddate");
        tripDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
        DateEdit startDate = (DateEdit) this.getControl("dataperiod_startdate");
        startDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));

        model.setValue("h_expense_org_title",
            ResManager.loadKDString("酒店费用组织分析（元）", "TripBoard_36",
                "fi-er-business", new Object[0]));
        model.setValue("h_trend_title",
            ResManager.loadKDString("酒店费用整体趋势分析（元）", "TripBoard_37",
                "fi-er-business", new Object[0]));
        model.setValue("h_popular_city_title",
            ResManager.loadKDString("热门城市排名", "TripBoard_38",
                "fi-er-business", new Object[0]));
        model.setValue("h_duplicate_title",
            ResManager.loadKDString("疑似重复订单", "TripBoard_39",
                "fi-er-business", new Object[0]));
        model.setValue("h_popular_hotel_title",
            ResManager.loadKDString("热门酒店排名", "TripBoard_40",
                "fi-er-business", new Object[0]));

        // The cache is cleared before the automatic first query so that query cannot reuse earlier
        // cached results; the query runs only if validateQuery passes.
        cacheManagerHelper.clearUserCache(RequestContext.get().getCurrUserId(), this.getPageCache());
        if (eventValidator.validateQuery()) {
            commonQuery(ITEM_KEY);
        }

    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (ITEM_KEY.equals(itemKey)) {
            // 触发查询前清空当前用户的缓存
            cacheManagerHelper.clearUserCache(RequestContext.get().getCurrUserId(), this.getPageCache());
            // Cancelling the click keeps itemClick from running commonQuery, so an invalid query
            // leaves the charts and progress bars as they were.
            if (!eventValidator.validateQuery()) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (ITEM_KEY.equals(itemKey)) {
            commonQuery(itemKey);
        }
    }

    /**
     * Used both by the automatic first query and by the toolbar click. The steps run in order:
     * charts are emptied, progress panels replace them, percentages are reset, and the query
     * parameters go into the page cache last.
     */
    private void commonQuery(String itemKey) {
        // 每次点击查询按钮时，清空上次页面的图形数据
        this.clearChartData(Arrays.asList("h_expense_bar", "h_trend_line"));

        toggleProgressBarsVisibility(Boolean.TRUE);
        progressBarHandler.setOriginPercent();
        disableButtons(false, itemKey);
        // 把参数放入缓存
        initializePageCacheForQuery();
    }

    @Override
    protected void toggleProgressBarsVisibility(final boolean isVisible) {
        // Progress panels and chart panels always get opposite visibility, five of each, listed in
        // the same indicator order.
        viewManager.setViewVisibility(isVisible, "h_expexpense_flex", "h_trend_progress_flex",
            "h_popularcity_pro_flex", "h_duplicate_pro_flex", "h_popular_hotel_pro_flex");
        viewManager.setViewVisibility(!isVisible, "h_expense_bar_flex", "h_trend_analyse_flex",
            "h_popularcity_flex", "h_duplicate_flex", "h_popular_hotel_flex");
    }


    @Override
    public String[] getPercentsKeys() {
        return HOTEL_BOARD_PROGRESS_PERCENT_KEY;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("orgchange".equals(name)) {
            // Only the first change in the set is read, and its new value is used as the page
            // cache key; for example, a new value of 1001 looks up the entry stored under the
            // string 1001.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                return;
            }
            IPageCache pageCache = this.getPageCache();
            String s = pageCache.get(newValue.toString());  // 获取缓存
            // Nothing cached for this value means nothing to redraw, so the current charts stay
            // unchanged.
            if (StringUtils.isBlank(s)) {
                return;
            }
            JSONObject dataJson = JSONObject.parseObject(s);  // 数据回写
            resultHandle.dealResult(dataJson);
            // Only the h_expense_bar chart is redrawn from the cached data here.
            resultHandle.commandDeal("h_expense_bar", dataJson);
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // 加了分布式锁,create的key需要根据用户和页面来区分，否则不同用户和不同实体的报表会阻塞
        try (DLock dLock = DLock.create(RequestContext.get().getCurrUserId() + this.getPageCache().getPageId())) {
            // Waits up to 10000 ms; if the lock is not obtained, this progress event is dropped
            // with no handling and no error.
            if (dLock.tryLock(10000L)) {
                ProgressBar bar = (ProgressBar) progressEvent.getSource();
                final String barKey = bar.getKey();
                try {
                    handleProgressBarEvent(barKey, progressEvent);
                } catch (Exception ex) {  // 拦截异常
                    // A failure while handling one bar goes to onProgressErrFun instead of
                    // propagating out of the event.
                    onProgressErrFun(progressEvent, ex);
                }

            }
        }
    }

    @Override
    public Map<String, String[]> returnIndexOrder() {
        if (hotelIndexOrderMap != null) {
            return hotelIndexOrderMap;
        }
        // Each entry links a bar to the unit name and the bar key that follow it, forming the
        // chain expense, trend, popular city, duplicate orders, popular hotel. The last entry has
        // empty links, true as its third element and ITEM_KEY, which ends the chain.
        Map<String, String[]> indexOrder = new LinkedHashMap<>(16);
        indexOrder.put("h_expense_progressbar", new String[]{"HOTEL_EXPENSE_TREND_ANALYSE", "h_trend_progressbar", "false", ""});
        indexOrder.put("h_trend_progressbar", new String[]{"HOTEL_POPULAR_CITY_RANK", "h_popularcity_progressbar", "false", ""});
        indexOrder.put("h_popularcity_progressbar", new String[]{"HOTEL_DUPLICATE_ORDERS", "h_duplicate_progressbar", "false", ""});
        indexOrder.put("h_duplicate_progressbar", new String[]{"HOTEL_POPULAR_HOTEL_RANK", "h_popularhotel_progresbar", "false", ""});
        indexOrder.put("h_popularhotel_progresbar", new String[]{"", "", "true", ITEM_KEY});
        hotelIndexOrderMap = indexOrder;
        return indexOrder;
    }


    // 首次加载的指标们
    @Override
    protected String designFirstProgress() {
        // First unit loaded; from there, the chain in returnIndexOrder names each following unit,
        // starting with HOTEL_EXPENSE_TREND_ANALYSE.
        return UnitType.HOTEL_EXPENSE_ANALYSE.toString();
    }

    // 首次加载失败时处理查询按钮
    @Override
    protected void firstQueryErrFun() {
        // Passes true for the query item, the opposite flag to the false that commonQuery passes
        // when a query starts.
        disableButtons(true, ITEM_KEY);
    }
}
