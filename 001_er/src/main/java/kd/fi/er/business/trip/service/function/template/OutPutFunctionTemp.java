/*
 * Runs one push job in a fixed order: fetch internal data, convert it to a platform message, push
 * it, then store the logs. The push's result code decides the main log's status, so a subclass
 * that returns anything other than "200" gets a failed log even without an exception. Per-request
 * logs that subclasses add to tripSyncLogParamList are saved after the main log.
 */
package kd.fi.er.business.trip.service.function.template;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;

/**
 * 商旅集成 向商旅平台推送数据的模板：取内部数据(getInnerData) -> 转换(convert) -> 推送(batPushProcess)。
 * 推送结果编码 "200" 表示成功，其它表示失败。
 */
public abstract class OutPutFunctionTemp {

    private static final Log logger = LogFactory.getLog(OutPutFunctionTemp.class);

    /**
     * 单据主键（构造时传入时优先于参数中的 billId）
     */
    protected Object pk;

    /**
     * 执行参数
     */
    protected Map params;

    /**
     * 本次执行的同步日志
     */
    protected TripSyncLogParam tripSyncLogParam;

    /**
     * 本次执行中分段请求的同步日志
     */
    protected List<TripSyncLogParam> tripSyncLogParamList;

    public OutPutFunctionTemp() {
    }

    public OutPutFunctionTemp(Object pk) {
        this.pk = pk;
    }

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
    }

    public Object getPk() {
        return pk;
    }

    public void setPk(Object pk) {
        this.pk = pk;
    }

    /**
     * 商旅平台标识
     */
    protected abstract String supplier();

    /**
     * 功能标识
     */
    protected abstract String function();

    /**
     * 获取内部数据
     */
    protected abstract Object getInnerData();

    /**
     * 内部数据转换为商旅平台报文
     */
    protected abstract Object convert(Object info);

    /**
     * 推送到商旅平台，返回结果编码
     */
    protected abstract String batPushProcess(Object data);

    /**
     * 取数、转换、推送；失败时记录日志并向上抛出异常，日志在结束时保存。
     *
     * @return 200 成功，其它失败
     */
    public String execute() {
        tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
        tripSyncLogParamList = new LinkedList<>();
        // Stays null when any step throws, which handleErrorLog treats as a failure.
        String code = null;
        try {
            Object innerData = getInnerData();
            Object data = convert(innerData);
            code = batPushProcess(data);
        } catch (RuntimeException e) {
            // The log is marked failed before the exception is rethrown.
            setErrorMsg(e);
            logger.error("商旅集成," + supplier() + "," + function() + ",失败:", e);
            throw e;
        } finally {
            handleErrorLog(code);
        }
        return code;
    }

    /**
     * 记录异常到本次同步日志
     */
    protected void setErrorMsg(Exception e) {
        tripSyncLogParam.setStatus(TripSyncLogParam.FAIL_STATE);
        tripSyncLogParam.setMessage(e);
    }

    /**
     * 保存本次执行的同步日志；推送结果不是 200 时本次日志记为失败。
     */
    protected void handleErrorLog(String code) {
        // Guards calls made before execute has created a log, when there is nothing to save.
        if (tripSyncLogParam == null) {
            return;
        }
        // A code of "300" or null sets the failed state, while "200" keeps whatever status the log
        // already has, including one set by setErrorMsg.
        if (!"200".equals(code)) {
            tripSyncLogParam.setStatus(TripSyncLogParam.FAIL_STATE);
        }
        List<TripSyncLogParam> logs = new ArrayList<>();
        logs.add(tripSyncLogParam);
        // This list is null if execute has never run, in which case only the main log is saved.
        if (tripSyncLogParamList != null) {
            logs.addAll(tripSyncLogParamList);
        }
        TripSyncLogUtils.saveErrorLog(logs);
    }
}
