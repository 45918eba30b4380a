/*
 * Produces plane and train indicator data for the composite board. It runs PlaneDataProcessHandle
 * and TrainDataProcessHandle through DataProcessUtils.executeFun, each with its own copy of the
 * request parameters. It then polls the page cache progress keys until both reach 100 or 60
 * seconds pass, and merges the two results into one map. It uses no database or cache, and
 * dataFilter passes data through unchanged.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.departmentmanagerindex;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.fi.er.formplugin.web.tripboards.tripindex.DataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.PlaneDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TrainDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.DataProcessUtils;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 获取机票火车指标数据
 */
public class TripOrgPlaneAndTrainDataProcessHandle extends DataProcessHandle {
    private static final Log logger = LogFactory.getLog(TripOrgPlaneAndTrainDataProcessHandle.class);


    public TripOrgPlaneAndTrainDataProcessHandle(Map<String, Object> param) {
        super(param);
    }

    @Override
    public Boolean isNeedDB() {
        return Boolean.FALSE;
    }

    @Override
    public Boolean getNeedCache() {
        return Boolean.FALSE;
    }

    @Override
    public Object dataFilter(Object data) {
        return data;
    }

    @Override
    public void dataHandle(Object data) {
        Map<String, Object> paramMap = this.getParam();
        IPageCache pageCache = this.getPageCache();
        // Each handle gets its own copy, so changes one makes to its parameters do not reach the
        // other or this handle's map.
        HashMap<String, Object> planeParam = new HashMap<>(paramMap);
        PlaneDataProcessHandle planeDataProcessHandle = new PlaneDataProcessHandle(planeParam);
        try {
            // A failure is only logged; the method still goes on to poll the progress keys.
            DataProcessUtils.executeFun(planeParam,
                    planeDataProcessHandle,
                    "plane_task_percent",
                    "plane_result",
                    "OVER_PLANE",
                    pageCache);
        } catch (Exception e) {
            logger.error("复合看板 获取机票指标数据报错:", e);
        }

        HashMap<String, Object> trainParam = new HashMap<>(paramMap);
        TrainDataProcessHandle hotelDataProcessHandle = new TrainDataProcessHandle(trainParam);
        try {
            DataProcessUtils.executeFun(trainParam,
                    hotelDataProcessHandle,
                    "train_task_percent",
                    "train_result",
                    "OVER_TRAIN",
                    pageCache);
        } catch (Exception e) {
            logger.error("复合看板 获取酒店指标数据报错:", e);
        }

        // Progress keys are the per-user prefix from returnCommonCacheFix plus
        // "_plane_task_percent" or "_train_task_percent".
        String currUserId = TripBoardsUtil.returnCommonCacheFix(pageCache);
        String planeTaskPercent = pageCache.get(currUserId + "_plane_task_percent");
        String trainTaskPercent = pageCache.get(currUserId + "_train_task_percent");
        // 单位毫秒
        long timeOut = 60000;
        long startTime = System.currentTimeMillis();
        boolean isTimeOut = false;
        // The loop runs while isComplete reports work still pending, and it re-reads the cache
        // with no pause between reads.
        while (isComplete(planeTaskPercent, trainTaskPercent)) {
            // The limit is measured from startTime, so a wait of more than 60000 ms ends the loop.
            if (System.currentTimeMillis() - startTime > timeOut) {
                isTimeOut = true;
                logger.info("超时停止");
                break;
            }
            planeTaskPercent = pageCache.get(currUserId + "_plane_task_percent");
            trainTaskPercent = pageCache.get(currUserId + "_train_task_percent");
        }
        // On timeout any partial result is discarded and an empty map is stored.
        if (isTimeOut) {
            setDataResult(new HashMap<>());
            return;
        }

        Map<String, Object> planeDataResult = (Map<String, Object>) planeDataProcessHandle.getDataResult();
        Map<String, Object> hotelDataResult = (Map<String, Object>) hotelDataProcessHandle.getDataResult();

        Map<String, Object> resultMap = new HashMap<>(16);
        // Train entries are added second, so on a shared key the train value wins.
        resultMap.putAll(planeDataResult);
        resultMap.putAll(hotelDataResult);
        setDataResult(resultMap);
    }

    /**
     * 返回是否仍未查询完成
     */
    private Boolean isComplete(String planeTaskPercent, String trainTaskPercent) {
        // Returns true while work is unfinished. A missing or empty value counts as pending; for
        // "100" and "40" the result is true and polling continues. A non-integer value throws
        // NumberFormatException.
        return StringUtils.isEmpty(planeTaskPercent)
                || StringUtils.isEmpty(trainTaskPercent)
                || Integer.parseInt(planeTaskPercent) < 100
                || Integer.parseInt(trainTaskPercent) < 100;
    }
}
