/*
 * Drives the board's ProgressBar controls for one TripFinanceBoardPlugin and keeps their
 * percentages in that plugin's page cache. The percent for a key is stored under the common cache
 * prefix plus "_" plus the key. getTaskPercent, updateProgress and setOriginPercent all build the
 * entry this way. isComplete combines a stored percent with a check that the result entry exists.
 */
package kd.fi.er.formplugin.web.tripboards.utils;

import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.fi.er.formplugin.web.tripboards.plugins.TripFinanceBoardPlugin;

public class ProgressBarHandler {
    private static final Log       logger = LogFactory.getLog(ProgressBarHandler.class);
    private final        TripFinanceBoardPlugin plugin;

    public ProgressBarHandler(TripFinanceBoardPlugin plugin) {
        this.plugin = plugin;
    }
    /**
     * 注册进度条监听器
     */
    public void registerProgressBars() {
        // 注册进度条
        for (String key : plugin.getProgressBarKeys()) {
            // getControl can return null for a key the view lacks; such keys are skipped and get
            // no listener.
            ProgressBar bar = plugin.getView().getControl(key);
            if (bar != null) {
                bar.addProgressListener(plugin);
            }
        }
    }
    /**
     * 启动进度条
     * @param key 键
     */
    public void startProgressBar(String key) {
        try {
            Control control = plugin.getView().getControl(key);
            // The instanceof check skips controls of another type. Any exception from lookup or
            // start is logged and swallowed, so the caller continues.
            if (control instanceof ProgressBar) {
                ProgressBar bar = (ProgressBar) control;
                bar.start();
            }
        } catch (Exception ex) {
            logger.error("startProgressBar error", ex);
        }
    }
    /**
     * 获取进度百分比
     * @param key 进度条key
     * @return 进度百分比
     */
    public String getTaskPercent(String key) {
        IPageCache pageCache = plugin.getPageCache();
        // With prefix "P" and key "k", the entry read is "P_k", the same form setOriginPercent
        // writes.
        String cachePrefix = TripBoardsUtil.returnCommonCacheFix(pageCache) + '_';
        return pageCache.get(cachePrefix + key);
    }

    /**
     * 判断进度条是否完成
     * @param taskPercent 进度条
     * @param resultCacheKey 结果缓存key
     * @return 是否完成
     */
    public boolean isComplete(String taskPercent, String resultCacheKey) {
        // 以进度条缓存判断是否加载完成时，需要结合结果是否已完整放入缓存判断
        if (StringUtils.isEmpty(taskPercent)) {
            return false;
        }
        // Both conditions must hold: "100" with the result key cached gives true, but "99", or
        // "100" before the result is stored, gives false. A non-numeric value makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(taskPercent) >= 100
                && plugin.getPageCache().getAll().containsKey(resultCacheKey);
    }

    /**
     * 停止进度条
     * @param progressEvent 进度条事件
     */
    public void stopProgressBar(ProgressEvent progressEvent) {
        // 停止进度条
        ProgressBar bar = (ProgressBar) progressEvent.getSource();
        if (bar != null) {
            bar.stop();
            bar.setPercent(0);
        }
        // 进度条置0
        progressEvent.setProgress(0);
    }

    /**
     * 停止进度条
     * @param barKey 进度条key
     */
    public void stopProgressBar(String barKey) {
        // Unlike startProgressBar, this casts without an instanceof check, so a non-ProgressBar
        // control here throws ClassCastException.
        ProgressBar bar = (ProgressBar)plugin.getControl(barKey);
        if (bar != null) {
            bar.stop();
            bar.setPercent(0);
        }
    }

    /**
     * 更新进度条百分比
     * @param progressEvent 进度条事件
     * @param percentKey 进度条百分比key
     */
    public void updateProgress(ProgressEvent progressEvent, String percentKey) {
        // An empty key resets the event to 0. An empty cached percent, by contrast, returns early
        // and leaves the event's progress unchanged.
        if (StringUtils.isEmpty(percentKey)) {
            progressEvent.setProgress(0);
            return;
        }

        String taskPercent = getTaskPercent(percentKey);
        if (StringUtils.isEmpty(taskPercent)) {
            return;
        }
        progressEvent.setProgress(Integer.parseInt(taskPercent));
    }

    /**
     * 重置百分比
     */
    public void setOriginPercent() {
        //重置百分比
        IPageCache pageCache = plugin.getPageCache();
        for (String key : plugin.getPercentsKeys()) {
            // Writes "99" for every percent key, which is below the 100 that isComplete requires,
            // so these bars read as not complete until a value of 100 or more is stored.
            pageCache.put(TripBoardsUtil.returnCommonCacheFix(pageCache) + "_" + key, "99");
        }
    }
}
