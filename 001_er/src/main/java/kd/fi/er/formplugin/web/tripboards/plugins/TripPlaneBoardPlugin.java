/*
 * Runs the flight-ticket dashboard form: on open it hides the chart panels, fills the model from
 * the show parameters and localized titles, caps both date pickers at today, fills two list boxes
 * and starts a first query if validation passes. A query, started at open or from the toolbar
 * item, clears three line charts, shows the progress bars with reset percentages, switches the
 * buttons off and then calls initializePageCacheForQuery. Each progress tick is handled under a
 * distributed lock keyed by user and page. returnIndexOrder chains the nine progress bars so each
 * names the unit and bar that follow it. Property changes replay cached JSON into charts.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;

/** 
 * @Description 机票看板
 */
public class TripPlaneBoardPlugin extends TripFinanceBoardPlugin {

    private static final Log logger = LogFactory.getLog(TripPlaneBoardPlugin.class);

    /**
     * Progress bar keys in query order, paired by position with PLANE_BOARD_PROGRESS_PERCENT_KEY
     * (index 0 expense, index 8 department rank); the same spellings, including
     * "p_deptrank_progresbar", must match the keys used in returnIndexOrder.
     */
    private static final String[] PLANE_BOARD_PROGRESS_BAR_KEY = new String[] {"p_expense_progressbar",
            "p_reversal_progressbar", "p_amount_progressbar", "p_takeofftime_progressbar", "p_avediscount_progressbar",
            "p_bookinadvanced_progress", "p_popular_air_progressbar", "p_fullticket_progressbar",
            "p_deptrank_progresbar"};

    /**
     * Percent keys returned by getPercentsKeys, one per progress bar and in the same order as
     * PLANE_BOARD_PROGRESS_BAR_KEY.
     */
    private static final String[] PLANE_BOARD_PROGRESS_PERCENT_KEY = new String[] {"trip_plane_expense_percent",
            "trip_plane_reversal_percent", "trip_plane_amount_percent", "trip_plane_takeofftime_percent",
            "trip_plane_avediscount_percent", "trip_plane_bookinadvanced_percent", "trip_plane_popular_air_percent",
            "trip_plane_fullticket_percent", "trip_plane_deptrank_percent"};

    /**
     * Static, so built on the first returnIndexOrder call and then shared by every instance of
     * this plugin.
     */
    private static Map<String, String[]> planeIndexOrderMap;

    @Override
    public void registerListener(EventObject e) {
        // Base listeners are registered first, then the toolbar, the progress bars and the two
        // list boxes; a list box missing from the form is skipped, not an error.
        super.registerListener(e);

        this.addItemClickListeners("toolbarap");

        this.progressBarHandler.registerProgressBars();

        // 改签、退票监听
        Listbox listboxap = this.getControl("listbox_refund");
        if (listboxap != null) {
            listboxap.addListboxClickListener(this);
        }

        // 部门排名监听
        Listbox listDeptRank = this.getControl("listbox_deptrank");
        if (listDeptRank != null) {
            listDeptRank.addListboxClickListener(this);
        }
    }

    /**
     * 获取进度条模型名称
     */
    @Override
    public String[] getProgressBarKeys() {
        return PLANE_BOARD_PROGRESS_BAR_KEY;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Removes only the entry keyed by the current user id plus the fixed suffix, for example
        // user 42 gives "42_TRIP_PLANE_INDEX_PLANE_SEPARATE_CACHE_KEY".
        CacheManager.removeResultCache(
                Collections.singletonList(RequestContext.get().getCurrUserId() + "_TRIP_PLANE_INDEX_PLANE_SEPARATE_CACHE_KEY"));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        // 刚打开看板部分组件不可见
        this.viewManager.setViewVisibility(Boolean.FALSE, "p_refund_flex", "p_refund_line", "p_dept_avediscount_custom",
                "p_dept_bookinadvan_custom");
        // The progress panels stay hidden until commonQuery calls
        // toggleProgressBarsVisibility(true).
        this.viewManager.setViewVisibility(Boolean.FALSE, "p_expexpense_flex", "p_reversal_progress_flex",
                "p_amount_progressbar_flex", "p_takeofftime_pro_flex", "p_avediscount_pro_flex",
                "p_bookinadvanced_pro_flex", "p_popular_air_pro_flex", "p_fullticket_pro_flex", "p_deptrank_pro_flex");

        // 初始化参数
        FormShowParameter formShowParameter = view.getFormShowParameter();
        IDataModel model = this.getModel();
        // Organization and period come from the caller's custom parameters; a missing parameter
        // sets the field to null.
        model.setValue("org", formShowParameter.getCustomParam("rootOrg"));
        model.setValue("dataperiod_startdate", formShowParameter.getCustomParam("dataperiod_startdate"));
        model.setValue("dataperiod_enddate", formShowParameter.getCustomParam("dataperiod_enddate"));
        model.setValue("p_expense_overview_title",
                ResManager.loadKDString("机票费用总览（元）", "TripBoard_27", "fi-er-business"));
        model.setValue("p_refund_change_title",
                ResManager.loadKDString("机票退改签分析", "TripBoard_28", "fi-er-business"));
        model.setValue("p_amount_title",
                ResManager.loadKDString("机票金额统计（元）", "TripBoard_29", "fi-er-business"));
        model.setValue("p_taketime_spread_title",
                ResManager.loadKDString("起飞时间段分布（订单数）", "TripBoard_30", "fi-er-business"));
        model.setValue("p_ave_discount_title",
                ResManager.loadKDString("机票每月平均折扣（%）", "TripBoard_31", "fi-er-business"));
        model.setValue("p_bookinadv_title",
                ResManager.loadKDString("提前预订天数分布（订单数）", "TripBoard_32", "fi-er-business"));
        model.setValue("p_popular_air_title",
                ResManager.loadKDString("热门航司排名", "TripBoard_33", "fi-er-business"));
        model.setValue("p_fullticket_title",
                ResManager.loadKDString("全价机票统计", "TripBoard_34", "fi-er-business"));
        model.setValue("p_dept_rank_title", ResManager.loadKDString("部门排名", "TripBoard_35", "fi-er-business"));

        // 设置日期选择器不能超过系统日期
        LocalDate now = LocalDate.now();
        DateEdit tripDate = this.getControl("dataperiod_enddate");
        tripDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
        DateEdit startDate = this.getControl("dataperiod_startdate");
        startDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));

        // 初始化ListBox
        ListboxItem changeTrend = new ListboxItem("changetrendbtn",
                ResManager.loadKDString("改签趋势", "TripBoard_18", "fi-er-business"));
        ListboxItem refundTrend = new ListboxItem("refundtrendbtn",
                ResManager.loadKDString("退票趋势", "TripBoard_19", "fi-er-business"));
        ListboxItem refundAndChangeRate = new ListboxItem("refundandchangebtn",
                ResManager.loadKDString("退改签率", "TripBoard_20", "fi-er-business"));
        ListboxItem averageDiscount = new ListboxItem("averagediscountbtn",
                ResManager.loadKDString("平均折扣", "TripBoard_21", "fi-er-business"));
        ListboxItem bookInAdvance = new ListboxItem("bookinadvancebtn",
                ResManager.loadKDString("提前预订", "TripBoard_22", "fi-er-business"));

        // Change and refund trend go to the refund list box, whose clicks swap the two trend
        // panels; the other three items go to the department-rank list box, whose clicks pick one
        // of three department charts.
        List<ListboxItem> listboxItems = new ArrayList<>(16);
        listboxItems.add(changeTrend);
        listboxItems.add(refundTrend);

        List<ListboxItem> listBoxDeptRankItems = new ArrayList<>(16);
        listBoxDeptRankItems.add(refundAndChangeRate);
        listBoxDeptRankItems.add(averageDiscount);
        listBoxDeptRankItems.add(bookInAdvance);

        Listbox listboxap = this.getControl("listbox_refund");
        listboxap.addItems(listboxItems);

        Listbox listBoxDeptRank = this.getControl("listbox_deptrank");
        listBoxDeptRank.addItems(listBoxDeptRankItems);

        // 清除当前用户的缓存
        long currUserId = RequestContext.get().getCurrUserId();
        this.cacheManagerHelper.clearUserCache(currUserId, this.getPageCache());

        // 打开看板默认查询
        if (this.eventValidator.validateQuery()) {
            this.commonQuery("querytripplanedata");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // "orgchange" carries a page-cache key. A null value or a missing or blank cache entry
        // leaves the charts as they are; otherwise the cached JSON object goes to dealResult and
        // then to commandDeal for the expense bar chart.
        if ("orgchange".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                return;
            }
            IPageCache pageCache = this.getPageCache();
            String s = pageCache.get(newValue.toString());
            if (StringUtils.isBlank(s)) {
                return;
            }
            JSONObject dataJson = JSONObject.parseObject(s);

            // 处理参数
            this.resultHandle.dealResult(dataJson);
            this.resultHandle.commandDeal("p_expense_bar", dataJson);

        } else if ("discountchange".equals(name)) {
            // "discountchange" works the same way, but the cached text is parsed as a JSON array
            // and sent to the full-ticket custom control wrapped under "data".
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                return;
            }
            IPageCache pageCache = this.getPageCache();
            String s = pageCache.get(newValue.toString());
            if (StringUtils.isBlank(s)) {
                return;
            }
            JSONArray dataJson = JSONObject.parseArray(s);

            CustomControl customControl = this.getControl("p_fullticket_custom");
            if (customControl != null) {
                Map<String, Object> map = new HashMap<>(4);
                map.put("data", dataJson);
                customControl.setData(map);
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String itemKey = evt.getItemKey();

        if ("querytripplanedata".equals(itemKey)) {
            // The cache is cleared before validation, so it is emptied even when validation then
            // cancels the click.
            long currUserId = RequestContext.get().getCurrUserId();
            this.cacheManagerHelper.clearUserCache(currUserId, this.getPageCache());

            if (!this.eventValidator.validateQuery()) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("querytripplanedata".equals(itemKey)) {
            this.commonQuery(itemKey);
        }
    }

    /**
     * 查询按钮公共逻辑
     */
    private void commonQuery(String itemKey) {
        // Three line charts are cleared first so old series don't show while the new query runs.
        List<String> cleanList = Arrays.asList("p_amount_line", "p_takeofftime_line", "p_averagediscount_line");
        this.clearChartData(cleanList);

        // 控制显示进度条
        this.toggleProgressBarsVisibility(Boolean.TRUE);
        // 重置进度
        this.progressBarHandler.setOriginPercent();
        // 所有按钮均置为不可用
        this.disableButtons(Boolean.FALSE, itemKey);

        // 初始化缓存并注册后台线程
        this.initializePageCacheForQuery();
    }

    @Override
    public String[] getPercentsKeys() {
        return PLANE_BOARD_PROGRESS_PERCENT_KEY;
    }

    @Override
    protected void toggleProgressBarsVisibility(boolean isVisible) {
        // Each panel shows either its progress flex or its chart flex: isVisible shows the
        // progress flexes and hides the chart flexes, and false does the reverse.
        this.viewManager.setViewVisibility(isVisible, "p_expexpense_flex", "p_reversal_progress_flex",
                "p_amount_progressbar_flex", "p_takeofftime_pro_flex", "p_avediscount_pro_flex",
                "p_bookinadvanced_pro_flex", "p_popular_air_pro_flex", "p_fullticket_pro_flex", "p_deptrank_pro_flex");
        this.viewManager.setViewVisibility(!isVisible, "p_expense_bar_flex", "p_refund_change_line_flex", "p_change_flex",
                "p_refund_flex", "p_amount_line_flex", "p_takeofftime_line_flex",
                "p_avdiscount_line_flex", "p_bookinadvanced_bar_flex",
                "p_booinadvaced_days_flex", "p_popularair_flex",
                "p_fullticket_flex", "p_deptrank_flex");
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // The lock key joins user id and page id, for example 42 and page "abc" give "42abc", so
        // ticks from one page are handled one at a time. If the lock isn't won within 10000 ms the
        // tick is dropped, and try-with-resources closes the lock either way.
        try (DLock dLock = DLock.create(RequestContext.get().getCurrUserId() + this.getPageCache().getPageId())) {
            if (dLock.tryLock(10000L)) {
                ProgressBar bar = (ProgressBar) progressEvent.getSource();
                String barKey = bar.getKey();
                try {
                    this.handleProgressBarEvent(barKey, progressEvent);
                } catch (Exception ex) {
                    this.onProgressErrFun(progressEvent, ex);
                }
            }
        }
    }

    /**
     * 返回页面所有组件顺序
     */
    @Override
    public Map<String, String[]> returnIndexOrder() {
        // Each value is {next unit, next bar key, last-step flag, button key}. For example, when
        // p_expense_progressbar finishes, the next unit is PLANE_REVERSAL on
        // p_reversal_progressbar. Only the department-rank entry has "true", with
        // "querytripplanedata" as its button. The LinkedHashMap keeps insertion order, which
        // follows the bar order.
        if (planeIndexOrderMap != null) {
            return planeIndexOrderMap;
        }
        Map<String, String[]> indexOrder = new LinkedHashMap<>(16);
        indexOrder.put("p_expense_progressbar",
                new String[] {"PLANE_REVERSAL", "p_reversal_progressbar", "false", ""});
        indexOrder.put("p_reversal_progressbar",
                new String[] {"PLANE_AMOUNT", "p_amount_progressbar", "false", ""});
        indexOrder.put("p_amount_progressbar",
                new String[] {"PLANE_TAKEOFFTIME", "p_takeofftime_progressbar", "false", ""});
        indexOrder.put("p_takeofftime_progressbar",
                new String[] {"PLANE_AVERAGE_DISCOUNT", "p_avediscount_progressbar", "false", ""});
        indexOrder.put("p_avediscount_progressbar",
                new String[] {"PLANE_BOOKINADVANCED", "p_bookinadvanced_progress", "false", ""});
        indexOrder.put("p_bookinadvanced_progress",
                new String[] {"PLANE_POPULAR_AIR", "p_popular_air_progressbar", "false", ""});
        indexOrder.put("p_popular_air_progressbar",
                new String[] {"PLANE_FULL_TICKET", "p_fullticket_progressbar", "false", ""});
        indexOrder.put("p_fullticket_progressbar",
                new String[] {"PLANE_DEPT_RANK", "p_deptrank_progresbar", "false", ""});
        indexOrder.put("p_deptrank_progresbar",
                new String[] {"", "", "true", "querytripplanedata"});
        planeIndexOrderMap = indexOrder;
        return indexOrder;
    }

    /**
     * listbox点击监听
     */
    @Override
    public void listboxClick(ListboxEvent listboxEvent) {
        // Ids are matched without regard to case. Each item shows its own panel and hides its
        // alternatives, and an unknown id changes nothing.
        String itemId = listboxEvent.getItemId();
        if ("changetrendbtn".equalsIgnoreCase(itemId)) {
            this.viewManager.setViewVisibility(Boolean.FALSE, "p_refund_flex", "p_refund_line");
            this.viewManager.setViewVisibility(Boolean.TRUE, "p_change_flex", "p_change_line");
        } else if ("refundtrendbtn".equalsIgnoreCase(itemId)) {
            this.viewManager.setViewVisibility(Boolean.FALSE, "p_change_flex", "p_change_line");
            this.viewManager.setViewVisibility(Boolean.TRUE, "p_refund_flex", "p_refund_line");
        } else if ("refundandchangebtn".equalsIgnoreCase(itemId)) {
            this.viewManager.setViewVisibility(Boolean.FALSE, "p_dept_avediscount_custom", "p_dept_bookinadvan_custom");
            this.viewManager.setViewVisibility(Boolean.TRUE, "p_dept_retreat_custom");
        } else if ("averagediscountbtn".equalsIgnoreCase(itemId)) {
            this.viewManager.setViewVisibility(Boolean.FALSE, "p_dept_retreat_custom", "p_dept_bookinadvan_custom");
            this.viewManager.setViewVisibility(Boolean.TRUE, "p_dept_avediscount_custom");
        } else if ("bookinadvancebtn".equalsIgnoreCase(itemId)) {
            this.viewManager.setViewVisibility(Boolean.FALSE, "p_dept_retreat_custom", "p_dept_avediscount_custom");
            this.viewManager.setViewVisibility(Boolean.TRUE, "p_dept_bookinadvan_custom");
        }
    }

    @Override
    protected String designFirstProgress() {
        // PLANE_EXPENSE is the first unit, which is why the chain in returnIndexOrder starts from
        // the expense bar and moves to PLANE_REVERSAL.
        return UnitType.PLANE_EXPENSE.toString();
    }

    @Override
    protected void firstQueryErrFun() {
        // When the first step fails, the query button is switched back on so the user can retry,
        // and the refund panel is hidden again, as it is at open.
        this.disableButtons(Boolean.TRUE, "querytripplanedata");
        this.viewManager.setViewVisibility(Boolean.FALSE, "p_refund_flex", "p_refund_line");
    }
}
