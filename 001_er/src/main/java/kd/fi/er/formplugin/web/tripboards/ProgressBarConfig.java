/*
 * Keeps one static registry that maps progress-bar keys to TripBoardsParams instances. The static
 * initializer fills it with built-in entries, and registerProgressBarConfig can add entries or
 * replace them later. The one-argument lookup returns the stored instance itself. The two-argument
 * lookup copies that instance and sets the copy's execution settings from a string array. Both
 * lookups read the same map, so a key registered later is visible to both, and a key that was
 * never put yields null.
 */
package kd.fi.er.formplugin.web.tripboards;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.fi.er.formplugin.web.tripboards.model.TripBoardsParams;

/**
 * 进度条配置
 */
public class ProgressBarConfig {
    /**
     * Keyed by progress bar identifier. Each value is the single instance that every lookup of
     * that key through getParamsForBarKey(String) returns, so anything set through its setters
     * stays on the entry. The map is static, so entries and such changes last as long as the class
     * does.
     */
    private static final Map<String, TripBoardsParams> progressBarConfig = new HashMap<>();

    static {
        // Every put builds its own TripBoardsParams. Entries with identical arguments, such as
        // p_fullticket_progressbar and p_risk_progressbar, are still separate objects.
        progressBarConfig.put("train_expense_progressbar", new TripBoardsParams("", "train_result", "train_task_percent", "train_flex_progressbar", "train_expense_flex", "", "", null));
        // The plane and hotel entries use the same eight-argument shape as the train entry, and
        // only the name stem differs: train_result, plane_result and hotel_result in second place,
        // and the matching _task_percent, _flex_progressbar and _expense_flex names after it.
        progressBarConfig.put("plane_expense_progressbar", new TripBoardsParams("", "plane_result", "plane_task_percent", "plane_flex_progressbar", "plane_expense_flex", "", "", null));
        progressBarConfig.put("hotel_expense_progressbar", new TripBoardsParams("", "hotel_result", "hotel_task_percent", "hotel_flex_progressbar", "hotel_expense_flex", "", "", null));
        // The list at the end of this call starts with the entry's own fifth argument,
        // vehicle_expense_down_flex, and then adds vehicle_pie_flex.
        progressBarConfig.put("v_expense_progressbar", new TripBoardsParams("", "vehicle_result", "vehicle_task_percent", "vehicle_flex_progressbar",
                "vehicle_expense_down_flex", "vehicle_expense_custom", "", null,
                true, Arrays.asList("vehicle_expense_down_flex", "vehicle_pie_flex")));
        progressBarConfig.put("expense_progressbar", new TripBoardsParams("", "trip_expense_result", "expense_task_percent", "expense_flex_progressbar",
                "travelexpense_pie_flex", "trip_expense_custom", "", null));
        progressBarConfig.put("all_expense_progressbar", new TripBoardsParams("", "all_expense_result", "all_expense_task_percent", "all_expense_flex_progress",
                "all_expense_flex", "all_expense_bar", "", null, true));
        // This form takes a string after the boolean. The entry for yoy passes "querydata" with a
        // null list. Later entries pass "querytripplanedata", "querytriphoteldata" or
        // "querytripvehicledata", and the risk entries pass "".
        progressBarConfig.put("yoy_progressbar", new TripBoardsParams("", "yoy_result", "yoy_task_percent", "yoy_flex_progressbar",
                "yoy_anal_flex", "expense_pre_anlybar", "", null,
                true, "querydata", null));
        progressBarConfig.put("map_progressbar", new TripBoardsParams("", "map_result", "map_task_percent", "map_flex_progress", "map_total_flex", "", "", null));
        progressBarConfig.put("p_expense_progressbar", new TripBoardsParams("", "trip_plane_expense_plane_result", "trip_plane_expense_percent", "p_expexpense_flex",
                "p_expense_bar_flex", "p_expense_bar", "", null, true));
        // The first list repeats this entry's sixth argument, p_refund_line, and adds
        // p_change_line. The second list holds p_change_flex alone.
        progressBarConfig.put("p_reversal_progressbar", new TripBoardsParams("", "trip_plane_reversal_result",
                "trip_plane_reversal_percent", "p_reversal_progress_flex", "p_refund_change_line_flex", "p_refund_line", "", null,
                true, Arrays.asList("p_refund_line", "p_change_line"), Collections.singletonList("p_change_flex"), null));
        progressBarConfig.put("p_amount_progressbar", new TripBoardsParams("", "trip_plane_amount_result", "trip_plane_amount_percent", "p_amount_progressbar_flex",
                "p_amount_line_flex", "p_amount_line", "", null));
        progressBarConfig.put("p_takeofftime_progressbar", new TripBoardsParams("", "trip_plane_takeofftime_result", "trip_plane_takeofftime_percent",
                "p_takeofftime_pro_flex", "p_takeofftime_line_flex", "p_takeofftime_line", "", null));
        progressBarConfig.put("p_avediscount_progressbar", new TripBoardsParams("", "trip_plane_discount_result", "trip_plane_discount_percent", "p_avediscount_pro_flex",
                "p_avdiscount_line_flex", "p_averagediscount_line", "", null));
        // Unlike most entries with a list, this one passes false before the list. The list again
        // begins with the entry's own fifth argument.
        progressBarConfig.put("p_bookinadvanced_progress", new TripBoardsParams("", "trip_plane_bookinadvanced_result", "trip_plane_bookinadvanced_percent",
                "p_bookinadvanced_pro_flex", "p_bookinadvanced_bar_flex", "p_bookinadvanced_bar", "", null, false,
                Arrays.asList("p_bookinadvanced_bar_flex", "p_booinadvaced_days_flex")));
        progressBarConfig.put("p_popular_air_progressbar", new TripBoardsParams("", "trip_plane_popularair_result", "trip_plane_popular_air_percent",
                "p_popular_air_pro_flex", "p_popularair_flex", "p_popularair_custom", "", null));
        progressBarConfig.put("p_fullticket_progressbar", new TripBoardsParams("", "trip_plane_fullticket_result", "trip_plane_fullticket_percent", "p_fullticket_pro_flex",
                "p_fullticket_flex", "p_fullticket_custom", "", null, true));
        // The last element of the list is the same name as this entry's sixth argument,
        // p_dept_retreat_custom.
        progressBarConfig.put("p_deptrank_progresbar", new TripBoardsParams("", "trip_plane_deptrank_result", "trip_plane_deptrank_percent", "p_deptrank_pro_flex",
                "p_deptrank_flex", "p_dept_retreat_custom", "", null, true, "querytripplanedata", Arrays.asList("p_dept_avediscount_custom", "p_dept_bookinadvan_custom", "p_dept_retreat_custom")));
        progressBarConfig.put("h_expense_progressbar", new TripBoardsParams("", "trip_hotel_expense_result", "trip_hotel_expense_percent", "h_expexpense_flex",
                "h_expense_bar_flex", "h_expense_bar", "", null, true));
        progressBarConfig.put("h_trend_progressbar", new TripBoardsParams("", "trip_hotel_trend_analyse_result", "trip_hotel_trend_analyse_percent",
                "h_trend_progress_flex", "h_trend_analyse_flex", "h_trend_line", "", null));
        progressBarConfig.put("h_popularcity_progressbar", new TripBoardsParams("", "trip_hotel_popular_city_result", "trip_hotel_popular_city_percent",
                "h_popularcity_pro_flex", "h_popularcity_flex", "h_popularcity_custom", "", null));
        progressBarConfig.put("h_duplicate_progressbar", new TripBoardsParams("", "trip_hotel_duplicate_order_result", "trip_hotel_duplicate_order_percent",
                "h_duplicate_pro_flex", "h_duplicate_flex", "h_duplicate_custom", "", null));
        progressBarConfig.put("h_popularhotel_progresbar", new TripBoardsParams("", "trip_hotel_popular_hotel_result", "trip_hotel_popular_hotel_percent", "h_popular_hotel_pro_flex",
                "h_popular_hotel_flex", "h_popularhotel_custom", "", null, true, "querytriphoteldata", null));
        progressBarConfig.put("v_disspread_progressbar", new TripBoardsParams("", "trip_vehicle_distance_spread_result", "trip_vehicle_distance_spread_percent",
                "v_distance_spread_flex", "v_distancespread_bar_flex", "v_distance_spread_bar", "", null));
        progressBarConfig.put("v_monthly_progressbar", new TripBoardsParams("", "trip_vehicle_monthly_amount_result", "trip_vehicle_monthly_amount_percent",
                "v_monthly_progress_flex", "v_monthly_amount_flex", "v_monthly_amount_line", "", null));
        progressBarConfig.put("v_duplicate_progressbar", new TripBoardsParams("", "trip_vehicle_duplicate_order_result", "trip_vehicle_duplicate_order_percent"
                , "v_duplicate_pro_flex", "v_duplicate_flex", "v_duplicate_custom", "", null));
        progressBarConfig.put("v_distancerankprogressbar", new TripBoardsParams("", "trip_vehicle_distance_rank_result", "trip_vehicle_distance_rank_percent", "v_distance_rank_pro_flex",
                "v_distance_rank_flex", "v_distance_rank_custom", "", null, true, "querytripvehicledata", null));
        // The fifth argument, plane_expense_flex, is also the fifth argument of
        // plane_expense_progressbar. The trailing list names the train entry's fifth argument and
        // this entry's own fourth argument.
        progressBarConfig.put("p_t_progressbar", new TripBoardsParams("", "org_plane_train_complex_result", "org_plane_train_complex_percent", "p_t_flex_progressbar",
                "plane_expense_flex", "", "", null, false, null, null,
                Arrays.asList("train_expense_flex", "p_t_flex_progressbar")));
        progressBarConfig.put("org_user_progressbar", new TripBoardsParams("", "org_user_expense_result", "org_user_expense_percent", "org_user_expense_pro_flex",
                "org_user_expense_flex", "org_user_expense_custom", "", null));
        progressBarConfig.put("org_notreim_progressbar", new TripBoardsParams("", "org_notreimbursed_order_result", "org_notreimbursed_order_percent", "org_notreim_pro_flex",
                "org_notreim_flex", "org_notreim_custom", "", null));
        // This entry takes the same arguments as p_fullticket_progressbar. Likewise,
        // h_risk_progressbar matches h_duplicate_progressbar and v_risk_progressbar matches
        // v_duplicate_progressbar. Each pair is written out twice, so a change to one of them
        // leaves its twin as it was.
        progressBarConfig.put("p_risk_progressbar", new TripBoardsParams("", "trip_plane_fullticket_result", "trip_plane_fullticket_percent", "p_fullticket_pro_flex",
                "p_fullticket_flex", "p_fullticket_custom", "", null, true));
        progressBarConfig.put("h_risk_progressbar", new TripBoardsParams("", "trip_hotel_duplicate_order_result", "trip_hotel_duplicate_order_percent", "h_duplicate_pro_flex",
                "h_duplicate_flex", "h_duplicate_custom", "", null));
        progressBarConfig.put("v_risk_progressbar", new TripBoardsParams("", "trip_vehicle_duplicate_order_result", "trip_vehicle_duplicate_order_percent", "v_duplicate_pro_flex",
                "v_duplicate_flex", "v_duplicate_custom", "", null));
        // This entry matches p_deptrank_progresbar except that the string after true is "" rather
        // than "querytripplanedata". The two entries after it also keep the deptrank result,
        // percent and list, but they use their own fourth and fifth arguments.
        progressBarConfig.put("p_risk_advday_progresbar", new TripBoardsParams("", "trip_plane_deptrank_result", "trip_plane_deptrank_percent", "p_deptrank_pro_flex",
                "p_deptrank_flex", "p_dept_retreat_custom", "", null, true, "", Arrays.asList("p_dept_avediscount_custom", "p_dept_bookinadvan_custom", "p_dept_retreat_custom")));
        progressBarConfig.put("p_risk_retreat_progresbar", new TripBoardsParams("", "trip_plane_deptrank_result", "trip_plane_deptrank_percent", "p_risk_retreat_pro_flex",
                "p_risk_retreat_flex", "p_dept_retreat_custom", "", null, true, "", Arrays.asList("p_dept_avediscount_custom", "p_dept_bookinadvan_custom", "p_dept_retreat_custom")));
        progressBarConfig.put("p_risk_aveg_progresbar", new TripBoardsParams("", "trip_plane_deptrank_result", "trip_plane_deptrank_percent", "p_risk_aveh_pro_flex",
                "p_risk_aveg_flex", "p_dept_retreat_custom", "", null, true, "", Arrays.asList("p_dept_avediscount_custom", "p_dept_bookinadvan_custom", "p_dept_retreat_custom")));
        // This entry matches v_distancerankprogressbar except that it passes "" where that entry
        // passes "querytripvehicledata".
        progressBarConfig.put("v_risk_distancprogressbar", new TripBoardsParams("", "trip_vehicle_distance_rank_result", "trip_vehicle_distance_rank_percent", "v_distance_rank_pro_flex",
                "v_distance_rank_flex", "v_distance_rank_custom", "", null, true, "", null));

    }

    /**
     * HashMap.get returns the shared stored instance, or null for a key that was never put. A null
     * barKey is looked up like any other key, so it finds something only if a registered map held
     * a null key.
     */
    public static TripBoardsParams getParamsForBarKey(String barKey) {
        return progressBarConfig.get(barKey);
    }

    /**
     * 向配置中添加新项
     *
     * @param extBarConfigParamMap 扩展的进度条配置
     */
    public static void registerProgressBarConfig(Map<String, TripBoardsParams> extBarConfigParamMap) {
        // Calling isEmpty on a null map throws NullPointerException. When putAll runs, it
        // overwrites keys that already exist. For example, registering "map_progressbar" replaces
        // the built-in entry for every later lookup through either overload.
        if (!extBarConfigParamMap.isEmpty()) {
            // The map stores the caller's instances as they are, so those objects become the
            // shared entries that the one-argument lookup returns.
            progressBarConfig.putAll(extBarConfigParamMap);
        }
    }

    /**
     * 根据进度条标识获取差旅看板参数，并用传入的参数补充执行信息
     * Each call returns a copy of the stored entry that carries this call's execution settings,
     * so requests of several pages for the same bar key do not share them.
     * @param barKey 进度条标识
     * @param params 下一执行标识、起始进度条标识、是否最后一个、启用标识，可选第5项为是否清除缓存
     */
    public static TripBoardsParams getParamsForBarKey(String barKey, String[] params) {
        // When the key is unknown, the method returns null before it reads params, so params is
        // not checked in that case.
        TripBoardsParams barParams = getParamsForBarKey(barKey);
        if (barParams != null) {
            barParams = new TripBoardsParams(barParams);
            // params must have at least four elements; with fewer, reading index 3 below throws
            // ArrayIndexOutOfBoundsException. Index 2 is the isLast flag and index 3 is the enable
            // key.
            String nextExecuteKey = params[0];
            String startProgressBarKey = params[1];
            String enableKey = params[3];
            // Boolean.valueOf gives true only for "true" in any letter case. For example, "TRUE"
            // gives true, while "1", "yes" or null give false.
            Boolean isLast = Boolean.valueOf(params[2]);
            // These setters write to this call's copy; the instance held in the map keeps its
            // values.
            barParams.setNextExecuteKey(nextExecuteKey);
            barParams.setStartProgressBarKey(startProgressBarKey);
            barParams.setLast(isLast);
            barParams.setEnableKey(enableKey);
            // Only an array of exactly five elements sets the flag from the caller. For example,
            // {"n","s","false","e","false"} gives isLast false and clearCache false.
            if (params.length == 5) {
                barParams.setClearCache(Boolean.valueOf(params[4]));
            } else {
                // Any other length defaults to true. This covers the usual four elements, and also
                // six or more, where index 4 and everything after it are ignored.
                barParams.setClearCache(true);
            }
            // The caller gets a copy that holds these settings, while later one-argument lookups
            // still see the stored entry's own values.
            return barParams;
        } else {
            // When this null is returned, no copy has been made and none of the execution settings
            // above have been applied.
            return null;
        }
    }
}
