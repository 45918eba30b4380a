/*
 * Drives the vehicle-use dashboard. The org and date range come from the opening form's custom
 * parameters, both date pickers are capped at today, and when validation passes the query starts
 * without a click. The query clears two charts, shows the progress bars, resets their percentages
 * and prepares the page cache. Progress ticks are serialized by a per-user, per-page distributed
 * lock and passed to the inherited handler. That handler follows returnIndexOrder from
 * VEHICLE_DISTANCE_SPREAD through monthly amount, duplicate orders and distance rank, and the last
 * entry names querytripvehicledata.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;

/**
 *@Description 用车看板
 */
public class TripVehicleBoardPlugin extends TripFinanceBoardPlugin {

    private static final Log logger = LogFactory.getLog(TripVehicleBoardPlugin.class);

    /**
     * getProgressBarKeys returns these four keys, and registerListener attaches this plugin to
     * each one.
     */
    private static final String[] VEHICLE_BOARD_PROGRESS_BAR_KEY = new String[]{"v_disspread_progressbar",
            "v_monthly_progressbar", "v_duplicate_progressbar", "v_distancerankprogressbar"};
    private static final String[] VEHICLE_BOARD_PROGRESS_PERCENT_KEY = new String[]{"trip_vehicle_distance_spread_percent",
            "trip_vehicle_monthly_amount_percent", "trip_vehicle_duplicate_order_percent",
            "trip_vehicle_distance_rank_percent"};
    private static final String ITEM_KEY = "querytripvehicledata";
    /**
     * Filled lazily by returnIndexOrder and kept for every instance of the class.
     */
    private static Map<String, String[]> vehicleIndexOrderMap;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        for (String key : VEHICLE_BOARD_PROGRESS_BAR_KEY) {
            // A key with no matching control is skipped rather than failing registration.
            ProgressBar bar = (ProgressBar) this.getView().getControl(key);
            if (bar == null) continue;
            bar.addProgressListener(this);
        }
        progressBarHandler.registerProgressBars();
    }

    @Override
    public String[] getProgressBarKeys() {
        return VEHICLE_BOARD_PROGRESS_BAR_KEY;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        viewManager.setViewVisibility(
                false,
                "v_distance_spread_flex",
                "v_monthly_progress_flex",
                "v_duplicate_pro_flex",
                "v_distance_rank_pro_flex"
        );
        FormShowParameter formShowParameter = view.getFormShowParameter();
        IDataModel model = this.getModel();
        // Values are taken as passed by the caller; a missing custom parameter sets the field to
        // null, which the validation below has to catch before the automatic query.
        model.setValue("org", formShowParameter.getCustomParam("rootOrg"));
        model.setValue("dataperiod_startdate", formShowParameter.getCustomParam("dataperiod_startdate"));
        model.setValue("dataperiod_enddate", formShowParameter.getCustomParam("dataperiod_enddate"));
        LocalDate now = LocalDate.now();

        DateEdit tripDate = (DateEdit) this.getControl("dataperiod_enddate");
        // Capping both pickers at today keeps either end of the range from being set in the
        // future.
        tripDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
        DateEdit startDate = (DateEdit) this.getControl("dataperiod_startdate");
        startDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));

        model.setValue("v_distance_spread_title", ResManager.loadKDString("订单里程分布（订单数）", "TripBoard_41", "fi-er-business"));
        model.setValue("v_monthly_amount_title", ResManager.loadKDString("用车月结金额统计（元）", "TripBoard_42", "fi-er-business"));
        model.setValue("v_duplicate_title", ResManager.loadKDString("疑似重复订单", "TripBoard_43", "fi-er-business"));
        model.setValue("v_distance_rank_title", ResManager.loadKDString("里程排名", "TripBoard_44", "fi-er-business"));

        // Cleared before the automatic query, so it starts with no percentages left from an
        // earlier run of the same user.
        cacheManagerHelper.clearUserCache(RequestContext.get().getCurrUserId(), getPageCache());
        if (eventValidator.validateQuery()) {
            this.commonQuery(ITEM_KEY);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (ITEM_KEY.equals(itemKey)) {
            // Clearing happens before validation, so a cancelled click still empties the cache.
            cacheManagerHelper.clearUserCache(RequestContext.get().getCurrUserId(), getPageCache());
            if (!eventValidator.validateQuery()) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (ITEM_KEY.equals(itemKey)) {
            //清空图表上次数据
            this.commonQuery(itemKey);
        }
    }

    private void commonQuery(String itemKey) {
        // Only these two charts are emptied before a new run; the other panels stay hidden behind
        // their progress containers until reloaded.
        this.clearChartData(Arrays.asList(
                "v_distance_spread_bar",
                "v_monthly_amount_line"));
        this.toggleProgressBarsVisibility(true);
        this.progressBarHandler.setOriginPercent();
        disableButtons(false, itemKey);
        initializePageCacheForQuery();
    }

    @Override
    public String[] getPercentsKeys() {
        return VEHICLE_BOARD_PROGRESS_PERCENT_KEY;
    }

    @Override
    protected void toggleProgressBarsVisibility(boolean isVisible) {
        // Progress containers take isVisible and result containers its opposite, so the two sets
        // never show together.
        viewManager.setViewVisibility(isVisible, "v_distance_spread_flex",
                "v_monthly_progress_flex",
                "v_duplicate_pro_flex",
                "v_distance_rank_pro_flex");
        viewManager.setViewVisibility(!isVisible, "v_distancespread_bar_flex",
                "v_monthly_amount_flex", "v_duplicate_flex",
                "v_distance_rank_flex");
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // The lock name joins user id and page id as text, so a second tick on the same page waits
        // up to 10000 ms and is silently dropped if still locked.
        try (DLock dLock = DLock.create(RequestContext.get().getCurrUserId() + getPageCache().getPageId())){
            if (dLock.tryLock(10000L)) {
                ProgressBar bar = (ProgressBar) progressEvent.getSource();
                String barKey = bar.getKey();
                try {
                    handleProgressBarEvent(barKey, progressEvent);
                } catch (Exception ex) {
                    // Exceptions from the step are routed to the inherited error handling instead
                    // of ending the progress event.
                    onProgressErrFun(progressEvent, ex);
                }
            }
        }

    }

    @Override
    public Map<String, String[]> returnIndexOrder() {
        if (vehicleIndexOrderMap != null) {
            return vehicleIndexOrderMap;
        }
        // Each value is {next unit, next bar key, flag text, item key}; chaining from
        // designFirstProgress gives distance spread, monthly amount, duplicate orders, distance
        // rank, and only the last entry carries "true" and ITEM_KEY.
        Map<String, String[]> indexOrder = new LinkedHashMap<>(16);
//        用车里程分布
        indexOrder.put("v_disspread_progressbar", new String[]{"VEHICLE_MONTHLY_AMOUNT",
                "v_monthly_progressbar", "false", ""});
//        用车月结金额统计
        indexOrder.put("v_monthly_progressbar", new String[]{"VEHICLE_DUPLICATE_ORDER",
                "v_duplicate_progressbar", "false", ""});
//        疑似重复订单
        indexOrder.put("v_duplicate_progressbar", new String[]{"VEHICLE_DISTANCE_RANK",
                "v_distancerankprogressbar", "false", ""});
//        里程排名
        indexOrder.put("v_distancerankprogressbar", new String[]{"", "", "true", ITEM_KEY});
        vehicleIndexOrderMap = indexOrder;
        return indexOrder;
    }

    @Override
    protected String designFirstProgress() {
        return UnitType.VEHICLE_DISTANCE_SPREAD.toString();
    }

    @Override
    protected void firstQueryErrFun() {

        // Called when the first step fails; passes true for the query item, the opposite of the
        // false set when the query starts.
        disableButtons(true, ITEM_KEY);
    }
}
