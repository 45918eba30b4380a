/*
 * Sorts progress bar keys into four static lists and routes each progress event to the
 * ResultHandle method for the key's list. handleProgressBarEvent first resolves the key's
 * parameters through ProgressBarConfig and stamps them with the cache prefix. It then checks the
 * lists in a fixed order, falls back to two hard-coded map keys, and rejects anything else. The
 * static register methods append extra keys to the shared lists, so every handler instance sees
 * them from then on.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.fi.er.formplugin.web.tripboards.ProgressBarConfig;
import kd.fi.er.formplugin.web.tripboards.model.TripBoardsParams;

/**
 * <p>看板进度条事件处理器统一分发
 * <p>各barKey还是由具体类处理,继承{@link ResultHandle}即可传递此处理器类
 *
 */
public class ProgressBarEventHandler {
    /**
     * The four key lists are static, so all instances share them, and registrations change them
     * for every later dispatch. A key is matched by exact string equality.
     */
    private final static    List<String>                  onlyTextIndexList                 = new ArrayList<>();
    private final static    List<String>                  onlyChartIndexList                = new ArrayList<>();
    private final static    List<String>                  textAndChartIndexList             = new ArrayList<>();
    private final static    List<String>                  customIndexList                   = new ArrayList<>();
    static {
        // 仅文本
        onlyTextIndexList.add("train_expense_progressbar");
        onlyTextIndexList.add("plane_expense_progressbar");
        onlyTextIndexList.add("hotel_expense_progressbar");
        onlyTextIndexList.add("p_t_progressbar");
        // 仅图表
        onlyChartIndexList.add("all_expense_progressbar");
        onlyChartIndexList.add("yoy_progressbar");
        onlyChartIndexList.add("h_expense_progressbar");
        onlyChartIndexList.add("h_trend_progressbar");
        onlyChartIndexList.add("p_expense_progressbar");
        onlyChartIndexList.add("p_amount_progressbar");
        onlyChartIndexList.add("p_takeofftime_progressbar");
        onlyChartIndexList.add("p_avediscount_progressbar");
        onlyChartIndexList.add("v_disspread_progressbar");
        onlyChartIndexList.add("v_monthly_progressbar");
        // 文本图表混合
        textAndChartIndexList.add("v_expense_progressbar");
        textAndChartIndexList.add("p_reversal_progressbar");
        textAndChartIndexList.add("p_bookinadvanced_progress");
        // 接口自定义
        customIndexList.add("expense_progressbar");
        customIndexList.add("h_popularcity_progressbar");
        customIndexList.add("h_duplicate_progressbar");
        customIndexList.add("h_popularhotel_progresbar");
        customIndexList.add("p_popular_air_progressbar");
        customIndexList.add("p_fullticket_progressbar");
        customIndexList.add("p_deptrank_progresbar");
        customIndexList.add("v_duplicate_progressbar");
        customIndexList.add("v_distancerankprogressbar");
        customIndexList.add("org_user_progressbar");
        customIndexList.add("org_notreim_progressbar");
        customIndexList.add("p_risk_progressbar");
        customIndexList.add("h_risk_progressbar");
        customIndexList.add("v_risk_progressbar");
        customIndexList.add("p_risk_advday_progresbar");
        customIndexList.add("p_risk_retreat_progresbar");
        customIndexList.add("p_risk_aveg_progresbar");
        customIndexList.add("v_risk_distancprogressbar");
    }
    /**
     * Receives every dispatched call. The subclass chosen here decides what each category actually
     * does with the event.
     */
    private final ResultHandle resultHandle;

    public ProgressBarEventHandler(ResultHandle resultHandle) {
        this.resultHandle = resultHandle;
    }

    /**
     * Uses one exception message both when ProgressBarConfig has no parameters for the key and
     * when no list claims the key. Callers cannot tell the two cases apart.
     */
    public void handleProgressBarEvent(String barKey, String[] params, ProgressEvent progressEvent, String cachePrefix) throws Exception {
        // 获取paramModel、taskId
        TripBoardsParams configParams = ProgressBarConfig.getParamsForBarKey(barKey, params);
        if (configParams != null) {
            // The prefix is set on the parameter object before it is handed on, so every handle
            // method receives it already filled.
            configParams.setCachePrefix(cachePrefix);
            // 根据barKey 调用对应的方法
            if (onlyTextIndexList.contains(barKey)) {
                resultHandle.handleOnlyTextIndex(progressEvent, configParams);
            } else if (onlyChartIndexList.contains(barKey)) {
                resultHandle.handleOnlyChartIndex(progressEvent, configParams);
            } else if (textAndChartIndexList.contains(barKey)) {
                resultHandle.handleChartAndTextIndex(progressEvent, configParams);
            } else if (customIndexList.contains(barKey)) {
                resultHandle.handleCustomIndex(progressEvent, configParams);
            } else if ("map_progressbar".equals(barKey) || "map_progressbar_mob".equals(barKey)) {
                resultHandle.handleMapProgress(progressEvent, configParams);
            } else {
                throw new IllegalArgumentException("Unsupported barKey: " + barKey);
            }
        } else {
            throw new IllegalArgumentException("Unsupported barKey: " + barKey);
        }
    }

    /**
     * Appends the given keys without removing duplicates. An empty list is skipped, and a null
     * list throws NullPointerException from isEmpty.
     */
    public static void registerOnlyTextIndexList(List<String> extOnlyTextIndexList) {
        if (!extOnlyTextIndexList.isEmpty()) {
            onlyTextIndexList.addAll(extOnlyTextIndexList);
        }
    }

    /**
     * Same contract as the other register methods. The added keys are checked second, after the
     * text-only keys.
     */
    public static void registerOnlyChartIndexList(List<String> extOnlyChartIndexList) {
        if (!extOnlyChartIndexList.isEmpty()) {
            onlyChartIndexList.addAll(extOnlyChartIndexList);
        }
    }

    /**
     * Keys added here win over the custom list but lose to the text-only and chart-only lists.
     */
    public static void registerTextAndChartIndexList(List<String> extTextAndChartIndexList) {
        if (!extTextAndChartIndexList.isEmpty()) {
            textAndChartIndexList.addAll(extTextAndChartIndexList);
        }
    }

    /**
     * Keys added here are checked last among the lists, so they only take effect if no earlier
     * list holds the same key.
     */
    public static void registerCustomIndexList(List<String> extCustomIndexList) {
        if (!extCustomIndexList.isEmpty()) {
            customIndexList.addAll(extCustomIndexList);
        }
    }

}
