/*
 * Runs one pull job in a fixed order: query the platform, convert the raw data, save the result,
 * then store the logs. Each execute builds a fresh main log and an empty list for per-request logs
 * that subclasses fill. Because these are instance fields, two executes running on one instance at
 * once would mix their logs.
 */
package kd.fi.er.business.trip.service.function.template;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;

/**
 * 商旅集成 从商旅平台拉取数据的模板：查询(process) -> 转换(convert) -> 保存(saveInfos)。
 * 每次执行生成一条同步日志(tripSyncLogParam)，过程中的分段请求日志记入 tripSyncLogParamList，执行结束后一并保存。
 *
 * @param <T> 查询得到的原始数据类型
 */
public abstract class InPutFunctionTemp<T> {

    private static final Log logger = LogFactory.getLog(InPutFunctionTemp.class);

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

    public InPutFunctionTemp() {
    }

    public InPutFunctionTemp(Map params) {
        this.params = params;
    }

    public Map getParams() {
        return params;
    }

    public void setParams(Map params) {
        this.params = params;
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
     * 从商旅平台查询原始数据
     */
    protected abstract T process(Map<String, ?> params) throws TripException;

    /**
     * 原始数据转换为模型
     */
    protected abstract Object convert(T data) throws TripException;

    /**
     * 保存转换后的模型
     */
    protected abstract void saveInfos(Object infos) throws TripException;

    /**
     * 查询、转换、保存；失败时记录日志状态为失败并向上抛出异常，日志在结束时保存。
     */
    public void execute() throws TripException {
        // The main log is tied to the current request's trace ID, supplier and function, and it is
        // created before the try block so the catch and finally blocks can always use it.
        tripSyncLogParam = new TripSyncLogParam(RequestContext.get().getTraceId(), supplier(), function());
        tripSyncLogParamList = new LinkedList<>();
        try {
            // The params map is cast unchecked. Each step receives the previous step's output, so
            // convert gets null if process returns null.
            T data = process((Map<String, ?>) params);
            Object infos = convert(data);
            saveInfos(infos);
        } catch (RuntimeException e) {
            logger.error("商旅集成," + supplier() + "," + function() + ",失败:", e);
            tripSyncLogParam.setStatus(TripSyncLogParam.FAIL_STATE);
            tripSyncLogParam.setMessage(e);
            throw e;
        } finally {
            // The main log goes first, followed by the per-request logs in insertion order, and
            // all are saved on success and on failure alike.
            List<TripSyncLogParam> logs = new ArrayList<>(tripSyncLogParamList.size() + 1);
            logs.add(tripSyncLogParam);
            logs.addAll(tripSyncLogParamList);
            TripSyncLogUtils.saveErrorLog(logs);
        }
    }
}
