/*
 * Drives the travel-risk dashboard form: on load it hides the progress containers, clears the
 * user's cached data and fills the panel titles. The querytripriskdata toolbar item then runs a
 * staged query: it shows the progress bars, resets their percentages and prepares the page cache.
 * Each progress tick is handed to the inherited handler, under a distributed lock per user and
 * page. returnIndexOrder chains each bar to a next unit and bar, starting from RISK_PLANE, until
 * the last entry names the query item. Changing discountchange reloads the full-price ticket chart
 * from page cache.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.fi.er.formplugin.web.tripboards.service.UnitType;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 *@Description 差旅风险看板
 */
public class TripRiskBoardPlugin extends TripFinanceBoardPlugin {
    private static final Log logger = LogFactory.getLog(TripRiskBoardPlugin.class);
    /**
     * Seven bar keys are returned by getProgressBarKeys; p_risk_aveg_progresbar is listed here but
     * has no entry in returnIndexOrder.
     */
    private static final String[] PROGRESS_BAR_KEYS = {"p_risk_progressbar", "h_risk_progressbar", "v_risk_progressbar",
            "p_risk_advday_progresbar", "p_risk_retreat_progresbar", "v_risk_distancprogressbar",
            "p_risk_aveg_progresbar"};
    private static final String[] PERCENTS_KEYS = {"trip_plane_fullticket_percent",
            "trip_hotel_duplicate_order_percent",
            "trip_vehicle_duplicate_order_percent",
            "trip_plane_deptrank_percent",
            "trip_vehicle_distance_rank_percent"};
    /**
     * Built on the first call to returnIndexOrder and then shared by every instance of this class
     * through the static field.
     */
    private static Map<String, String[]> riskIndexOrderMap;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");

        // Runs after the toolbar listener, so the bars are registered on every form open.
        progressBarHandler.registerProgressBars();
    }

    @Override
    public String[] getProgressBarKeys() {
        return PROGRESS_BAR_KEYS;
    }

    @Override
    public String[] getPercentsKeys() {
        return PERCENTS_KEYS;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        //初始化时隐藏进度条容器
        viewManager.setViewVisibility(false, "p_fullticket_pro_flex",
                "h_duplicate_pro_flex",
                "v_duplicate_pro_flex", "p_deptrank_pro_flex",
                "p_risk_retreat_pro_flex",
                "v_distance_rank_pro_flex", "p_risk_aveh_pro_flex");

        // The cache is cleared on open so percentages from an earlier session of the same user do
        // not show on the new board.
        long currUserId = RequestContext.get().getCurrUserId();
        cacheManagerHelper.clearUserCache(currUserId, getPageCache());

        model.setValue("p_fullticket_title",
                ResManager.loadKDString("全价机票统计", "TripBoard_34", "fi-er-business"));
        model.setValue("h_duplicate_title",
                ResManager.loadKDString("酒店疑似重复订单", "TripBoard_48", "fi-er-business"));
        model.setValue("v_duplicate_title",
                ResManager.loadKDString("用车疑似重复订单", "TripBoard_49", "fi-er-business"));
        model.setValue("v_distance_rank_title",
                ResManager.loadKDString("里程排名", "TripBoard_44", "fi-er-business"));
        model.setValue("p_bookinadvan_title",
                ResManager.loadKDString("提前预订天数排名", "TripBoard_50", "fi-er-business"));
        model.setValue("p_retreat_title",
                ResManager.loadKDString("退改签率排名", "TripBoard_51", "fi-er-business"));

        Control control = this.getControl("dataperiod_enddate");
        setDate(control);

        IPageCache pageCache = getPageCache();
        TripBoardsUtil.setKeyFiguresToPageCache(pageCache);

        // Requires that "root" is already in page cache (presumably written by the key-figure step
        // above); if it is missing, Long.parseLong(null) throws NumberFormatException.
        model.setValue("org", Long.parseLong(pageCache.get("root")));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("querytripriskdata".equals(itemKey)) {
            long currUserId = RequestContext.get().getCurrUserId();
            // The cache is cleared before validation, so even a query that is then cancelled
            // leaves it empty.
            cacheManagerHelper.clearUserCache(currUserId, getPageCache());
            if (!eventValidator.validateQuery()) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("querytripriskdata".equals(itemKey)) {
            this.commonQuery(itemKey);
        }
    }

    /**
     * Order matters: bars are shown and reset to their origin percent before the page cache is
     * initialized for the staged query that the progress events drive.
     */
    private void commonQuery(String itemKey) {
        this.toggleProgressBarsVisibility(true);
        this.progressBarHandler.setOriginPercent();
        // Passed false here; firstQueryErrFun passes true for the same item when the first query
        // fails.
        disableButtons(false, itemKey);
        initializePageCacheForQuery();
    }


    @Override
    protected void toggleProgressBarsVisibility(boolean isVisible) {
        // Progress containers and result containers are always set to opposite visibility, so only
        // one set shows at a time.
        viewManager.setViewVisibility(isVisible, "p_fullticket_pro_flex",
                "h_duplicate_pro_flex",
                "v_duplicate_pro_flex", "p_deptrank_pro_flex",
                "p_risk_retreat_pro_flex",
                "v_distance_rank_pro_flex",
                "p_risk_aveh_pro_flex");
        viewManager.setViewVisibility(!isVisible, "p_fullticket_flex",
                "h_duplicate_flex", "v_duplicate_flex",
                "p_deptrank_flex", "p_risk_retreat_flex",
                "v_distance_rank_flex", "p_risk_aveg_flex");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("discountchange".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change row is read; its new value is the page-cache key under which a
            // JSON array string for the chart was stored.
            Object newValue = changeSet[0].getNewValue();
            if (newValue == null) {
                return;
            }
            //接收缓存
            IPageCache pageCache = getPageCache();
            String s = pageCache.get(newValue.toString());
            if (StringUtils.isBlank(s)) {
                return;
            }
            // The parsed array goes to the custom control under the single key "data"; a missing
            // control means nothing is drawn.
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
    public void onProgress(ProgressEvent progressEvent) {
        // The lock name is the user id concatenated with the page id as text (user 42, page "abc"
        // gives "42abc"), so ticks of one page run one at a time; try-with-resources releases it.
        try (DLock dLock = DLock.create(RequestContext.get().getCurrUserId() + getPageCache().getPageId())){
            // Waits up to 10000 ms; if the lock is not obtained the tick is skipped without any
            // error.
            if (dLock.tryLock(10000L)) {
                ProgressBar bar = (ProgressBar) progressEvent.getSource();
                String barKey = bar.getKey();
                try {
                    handleProgressBarEvent(barKey, progressEvent);
                } catch (Exception ex) {
                    // Any failure in a step goes to the inherited error path instead of escaping
                    // the progress event.
                    onProgressErrFun(progressEvent, ex);
                }
            }
        }
    }


    @Override
    public Map<String, String[]> returnIndexOrder() {
        if (riskIndexOrderMap != null) {
            return riskIndexOrderMap;
        }
        // Each value holds the next unit string, the next bar key, a "true"/"false" text flag and
        // an item key; only the final entry has the flag "true" and names querytripriskdata with
        // empty next fields.
        Map<String, String[]> indexOrder = new LinkedHashMap<>(16);
//        全价机票
        indexOrder.put("p_risk_progressbar", new String[]{"RISK_HOTEL",
                "h_risk_progressbar", "false", ""});
//        酒店疑似重复
        indexOrder.put("h_risk_progressbar", new String[]{"RISK_VEHICLE",
                "v_risk_progressbar", "false", ""});

        indexOrder.put("v_risk_progressbar", new String[]{"PLANE_DEPT_RANK",
                "p_risk_advday_progresbar", "false", ""});


//        提前预订天数排名
        indexOrder.put("p_risk_advday_progresbar", new String[]{"PLANE_DEPT_RANK",
                "p_risk_retreat_progresbar", "false", "", "false"});
//        退改签率排名
        indexOrder.put("p_risk_retreat_progresbar", new String[]{"VEHICLE_DISTANCE_RANK",
                "v_risk_distancprogressbar", "false", "", "false"});
//        里程排名
        indexOrder.put("v_risk_distancprogressbar", new String[]{"",
                "", "true", "querytripriskdata"});
        riskIndexOrderMap = indexOrder;
        return indexOrder;
    }

    @Override
    protected String designFirstProgress() {
        // Names the unit for the first step; the chain in returnIndexOrder continues from
        // p_risk_progressbar.
        return UnitType.RISK_PLANE.toString();
    }

    @Override
    protected void firstQueryErrFun() {
        disableButtons(true, "querytripriskdata");
    }

}
