/*
 * Runs a dashboard query off the request thread and publishes its result through shared caches so
 * a polling page can pick it up. The caller first sets param, the page cache and the flags, then
 * calls execute or executeAlgoX. Either call sets the "overFlag" entry in CacheManager to "false"
 * and submits a task to ThreadService. The task fills dataResult through the abstract query,
 * filter and handle steps, or through calcByAlgoX. dataCachePut then stores the JSON result, sets
 * overFlag to "true" and puts progress "100" into the page cache.
 */
package kd.fi.er.formplugin.web.tripboards.template;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public abstract class ProcessHandleTemplate {
    private  boolean orgFilter = false;
    private static final Log logger = LogFactory.getLog(ProcessHandleTemplate.class);

    private Map<String, Object> param;

    private Object dataResult;

    private Boolean needYoY;
    /**
     * Starts true; nothing in this class reads it, so only subclasses decide whether to cache
     * query lists with it.
     */
    private Boolean needCache = true;

    /**
     * When true, the task in execute still runs queryData but skips filtering, handling and
     * dataCachePut.
     */
    private Boolean zipper = false;

    private IPageCache pageCache;

    /**
     * When true, execute filters and handles the data but does not call dataCachePut, so the
     * result is not published.
     */
    private Boolean entrance = false;

    public IPageCache getPageCache() {
        return pageCache;
    }
    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public Boolean getZipper() {
        return zipper;
    }
    public void setZipper(Boolean zipper) {
        this.zipper = zipper;
    }
    /**
     * Returns once the task is submitted, not when it finishes; callers must poll overFlag or the
     * page progress key to see completion.
     */
    public void execute() throws Exception {
        try {
            // 获取当前线程的上下文context
            RequestContext context =  RequestContext.get();
            // Marks the run as not finished before submission. param must hold "overFlag", or
            // toString on the missing value throws NullPointerException before any task starts.
            CacheManager.putSimpleDataCache(param.get("overFlag").toString(), String.valueOf(false));
            // 使用ThreadService.execute执行异步任务
            ThreadService.execute(() -> {
                // Any exception from query, filter or handle goes to handleAsyncException, which
                // still publishes whatever dataResult holds, so pollers are not left waiting.
                try {
                    // 使用获取到的上下文进行数据库查询操作
                    Object data = isNeedDB() ? queryData(context) : new Object();
                    // 根据其他参数进行数据处理
                    if (!getZipper()) {
                        // 过滤
                        Object filteredData = filterData(data);
                        // 数据处理
                        dataHandle(filteredData);
                        if (!getEntrance()) {
                            // Publishes the value dataHandle is expected to have stored through
                            // setDataResult, not the filtered data itself.
                            dataCachePut(getDataResult(), getParam());
                        }
                    }
                } catch (Exception e) {
                    handleAsyncException(e);
                }
            }, TaskType.ER_INVOICE_TASK, RequestContext.get());
        } catch (Exception ex) {
            // Only failures raised on the calling thread land here, such as a rejected submission.
            // The current dataResult is published anyway and the error is rethrown wrapped.
            dataCachePut(getDataResult(), getParam());
            logger.error("DataProcessHandle.execute: " + ex.getMessage());
            throw new Exception(ex);
        }
    }

    /**
     * Unlike execute, the task always calls dataCachePut after calcByAlgoX, whether it succeeds or
     * only logs its error.
     */
    public void executeAlgoX() throws Exception {
        try {
            CacheManager.putSimpleDataCache(param.get("overFlag").toString(), String.valueOf(false));
            // 使用ThreadService.execute执行异步任务
            ThreadService.execute(() -> {
                try {
                    calcByAlgoX();
                } catch (Exception e) {
                    logger.error("calcByAlgoX error", e);
                }
                dataCachePut(getDataResult(), getParam());
            }, TaskType.ER_INVOICE_TASK, RequestContext.get());
        } catch (Exception ex) {
            dataCachePut(getDataResult(), getParam());
            logger.error("DataProcessHandle.executeAlgoX: " + ex.getMessage());
            throw new Exception(ex);
        }
    }
    //查询条件
    protected abstract QFilter[] getFilters(Map<String, Object> nowParam) throws Exception;

    //对应单据模型的FormId
    protected abstract String getFormId();

    //查询字段
    protected abstract String getSelectProps();

    protected abstract Boolean isNeedDB();

    protected abstract String getCacheKey();

    /**
     * Gets the caller's RequestContext so implementations can install it on the worker thread
     * before using ORM or query services.
     */
    protected abstract Object queryData(RequestContext context) throws Exception;
    /**
     * When this returns a non-empty key, dataCachePut also stores the result JSON under it, next
     * to param's "resultKey".
     */
    protected abstract String getResultKey();

    //数据过滤
    protected abstract Object dataFilter(Object data) throws Exception;

    //数据处理
    protected abstract void dataHandle(Object data) throws Exception;

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }
    public Object getDataResult() {
        return dataResult;
    }

    public void setDataResult(Object dataResult) {
        this.dataResult = dataResult;
    }
    public Boolean getNeedYoY() {
        return needYoY;
    }

    public void setNeedYoY(Boolean needYoY) {
        this.needYoY = needYoY;
    }
    public boolean isOrgFilter() {
        return orgFilter;
    }

    public void setOrgFilter(boolean orgFilter) {
        this.orgFilter = orgFilter;
    }
    public Boolean getNeedCache() {
        return needCache;
    }

    public void setNeedCache(Boolean needCache) {
        this.needCache = needCache;
    }

    /**
     * Default does nothing, so executeAlgoX then publishes dataResult unchanged.
     */
    protected void calcByAlgoX() throws Exception{

    }

    public Boolean getEntrance() {
        return entrance;
    }
    public void setEntrance(Boolean entrance) {
        this.entrance = entrance;
    }
    /**
     * Writes the completion state under a distributed lock named from the page cache. param must
     * hold "overFlag", "resultKey" and "percentKey".
     */
    protected void dataCachePut(Object resultData,Map<String,Object> param){
        try (DLock dLock = DLock.create(TripBoardsUtil.returnCommonCacheFix(getPageCache()))) {
            // Waits up to 30000 ms. If the lock is not obtained, nothing is written and overFlag
            // stays "false".
            boolean isLock = dLock.tryLock(30000);
            if (isLock) {
                //设置标志，查看异步执行程序是否结束
                CacheManager.putSimpleDataCache(param.get("overFlag").toString(), String.valueOf(true));
                //缓存查询结果
                CacheManager.putSimpleDataCache(param.get("resultKey").toString(), JSONUtils.toString(resultData));
                if(StringUtils.isNotEmpty(getResultKey())){
                    CacheManager.putSimpleDataCache(getResultKey(), JSONUtils.toString(resultData));
                }
                //设置进度，通知前端结束
                Map<String, String> cacheMap = new HashMap<>(8);
                cacheMap.put(param.get("percentKey").toString(), "100");
                // The page cache gets the marker value "resultKey" under the result key; the data
                // itself lives in CacheManager.
                cacheMap.put(param.get("resultKey").toString(), "resultKey");
                getPageCache().put(cacheMap);
            }
        } catch (Exception ex) {
            // On any failure, including JSON serialisation, the flag and progress are still
            // written, this time without the lock. Storing the result is then tried again and only
            // logged if it fails.
            logger.error("dataCachePut async try lock error:", ex);
            //设置标志，查看异步执行程序是否结束
            CacheManager.putSimpleDataCache(param.get("overFlag").toString(), String.valueOf(true));
            //设置进度，通知前端结束
            getPageCache().put(param.get("percentKey").toString(), "100");
            try {
                //缓存查询结果
                CacheManager.putSimpleDataCache(param.get("resultKey").toString(), JSONUtils.toString(resultData));
                if(StringUtils.isNotEmpty(getResultKey())){
                    CacheManager.putSimpleDataCache(getResultKey(), JSONUtils.toString(resultData));
                }
            } catch (IOException e) {
                logger.error("JSONUtils.toString error", e);
            }
        }
    }

    private void handleAsyncException(Throwable ex) {
        dataCachePut(getDataResult(), getParam());
        logger.error("handleAsyncException async error: ", ex);
    }

    /**
     * A null from dataFilter means "no filtering", so the unfiltered data is passed on.
     */
    private Object filterData(Object data) throws Exception {
        Object filterData = dataFilter(data);
        return filterData == null ? data : filterData;
    }

    /**
     * 在数据基础上再处理
     *
     */
    protected <T extends Map> T extraDealDataResult(T dataResult) {
        // Identity hook that subclasses may override to post-process a map result.
        return dataResult;
    }

}
