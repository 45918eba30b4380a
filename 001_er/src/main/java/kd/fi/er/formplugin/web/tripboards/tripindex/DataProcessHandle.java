/*
 * Queries trip summary rows month by month for the current period and, when needYoY is set, for
 * the same months twelve months earlier. The constructor snaps beginDate and endDate to whole
 * months. queryData builds one Callable per date range and runs them through executeTasks, which
 * is bounded by a shared semaphore and retries each task. Each task installs the caller's context,
 * queries with the subclass's form id, fields and filters, and applies dataFilter. The merged
 * lists come back under "current" and "compare" and may be cached through CacheManager.
 * getCurrentAlgox and getCompareAlgox give the same two windows through one AlgoX session instead
 * of parallel queries.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex;

import com.google.common.collect.Lists;

import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.manager.ThreadPoolManager;
import kd.fi.er.formplugin.web.tripboards.model.DateRange;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.template.ProcessHandleTemplate;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public abstract class DataProcessHandle extends ProcessHandleTemplate {

    private static final Log logger = LogFactory.getLog(DataProcessHandle.class);

    public DataProcessHandle() {
    }

    /**
     * param and paramMap are the same map, so the snapped dates replace the originals in place.
     * For example, a begin date on the 15th becomes the 1st of that month, and an end date on the
     * 10th of February becomes the 28th or 29th. Values that are not java.util.Date are left
     * untouched.
     */
    public DataProcessHandle(Map<String, Object> paramMap) {
        // 将参数映射传给父类，并获取参数映射
        this.setParam(paramMap);
        Map<String, Object> param = this.getParam();
        if (paramMap.containsKey("beginDate") && param.get("beginDate") instanceof Date) {
            java.util.Date startDateObj = (java.util.Date) param.get("beginDate");
            LocalDate startDate = TripBoardsUtil.convertDateToLocalDate(startDateObj);
            startDate = startDate.with(TemporalAdjusters.firstDayOfMonth());  // 月初
            param.put("beginDate", startDate);
        }
        if (paramMap.containsKey("endDate") && param.get("endDate") instanceof Date) {
            java.util.Date endDateObj = (java.util.Date) param.get("endDate");
            LocalDate endDate = TripBoardsUtil.convertDateToLocalDate(endDateObj);
            endDate = endDate.with(TemporalAdjusters.lastDayOfMonth());  // 月末
            param.put("endDate", endDate);
        }
    }

    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        return null;
    }

    @Override
    public String getFormId() {
        return null;
    }

    @Override
    public String getSelectProps() {
        return null;
    }

    @Override
    public String getCacheKey() {
        return null;
    }

    /**
     * null makes dataCachePut skip the extra result key. The other null defaults above must be
     * overridden for the queries to have a form, fields and filters.
     */
    @Override
    protected String getResultKey() {
        return null;
    }


    @Override
    public abstract Object dataFilter(Object data);

    @Override
    public abstract void dataHandle(Object data);

    /**
     * Runs on a worker thread, so it first installs the context stored in newParam under
     * "context", then adds the org ids from the shared param. It assumes dataFilter returns a
     * List.
     */
    private List<DynamicObject> endQueryData(Map<String, Object> newParam) {
        // 设置上下文
        RequestContext.copyAndSet((RequestContext) newParam.get("context"));
        newParam.put("orgIds", getParam().get("orgIds"));
        String formId = getFormId();
        String selectProps = getSelectProps();
        QFilter[] filters = getFilters(newParam);
        return (List<DynamicObject>) dataFilter(new ArrayList<>(QueryServiceHelper.query(formId, selectProps, filters)));
    }

    /**
     * Selects its path by the mere presence of an "isReal" key, whatever its value. That path
     * builds ranges with getPairs and caches raw DynamicObject lists. The other path uses monthly
     * ranges from beginDate to endDate and caches SummaryModel lists instead.
     */
    @Override
    public Object queryData(RequestContext context) {
        Semaphore semaphore = ThreadPoolManager.getSemaphore();
        Map<String, Object> param = getParam();
        if (param.containsKey("isReal") && isNeedDB()) {
            List<DateRange> pairs = TripBoardsUtil.getPairs(param);
            Map<String, Object> dataMap = new HashMap<>(16);
            long start = System.currentTimeMillis();
            List<Callable<List<DynamicObject>>> currentTasks = new ArrayList<>(16);
            for (DateRange pair : pairs) {
                currentTasks.add(() -> {
                    Map<String, Object> newParam = TripBoardsUtil.createParamMap(
                            pair.getStart(),
                            pair.getEnd(),
                            context);
                    return endQueryData(newParam);
                });
            }
            // needYoY has no default, so it must be set before this runs; unboxing a null Boolean
            // throws NullPointerException.
            if (getNeedYoY()) {
                // 同比
                List<Callable<List<DynamicObject>>> compareTasks = new ArrayList<>(16);
                for (DateRange pair : pairs) {
                    compareTasks.add(() -> {
                        // Each comparison window is the same range moved back 12 months, with
                        // shiftEnd keeping month-end alignment.
                        Map<String, Object> compareParamMap = TripBoardsUtil.createParamMap(
                                pair.getStart().minusMonths(12),
                                shiftEnd(pair.getEnd(), 12),
                                context);
                        return endQueryData(compareParamMap);
                    });
                }
                // In this path the comparison queries run before the current ones; a failed task
                // throws out of executeTasks before the current data is queried.
                List<DynamicObject> compareList = executeTasks(compareTasks, semaphore,TaskType.ER_TRIP_TASK);
                dataMap.put("compare", compareList);
                // 放缓存
                if (this.getNeedCache()) {
                    // Cache keys for comparison data add "_compare" to getCacheKey(), with the
                    // same page query map as the current data.
                    CacheManager.put(getCacheKey() + "_compare", compareList, getPageQueryMap(getParam()));
                }
            }
            List<DynamicObject> currentList = executeTasks(currentTasks, semaphore,TaskType.ER_TRIP_TASK);
            dataMap.put("current", currentList);
            long end = System.currentTimeMillis();
            logger.info("查询使用时间: {}", (end - start));
            // 放缓存
            if (this.getNeedCache()) {
                CacheManager.put(getCacheKey(), currentList, getPageQueryMap(getParam()));
            }
            return dataMap;
        }
        // 设置上下文
        RequestContext.copyAndSet(context);
        Map<String, Object> dataMap = new HashMap<>();
        if (isNeedDB()) {
            // These casts work only if the constructor converted the java.util.Date values, or the
            // caller already supplied LocalDate values.
            LocalDate localBeginDate = (LocalDate) param.get("beginDate");
            LocalDate localEndDate = (LocalDate) param.get("endDate");
            List<DateRange> pairs = TripBoardsUtil.getMonthlyDateRanges(localBeginDate, localEndDate);
            long start = System.currentTimeMillis();
            // An offset of 0 queries each monthly range as is; the comparison call below uses 12.
            List<DynamicObject> combinedResults = executeTasks(getTasks(context, pairs, 0), semaphore,TaskType.ER_TRIP_TASK);
            dataMap.put("current", combinedResults);
            // 放缓存
            Map<String, Object> pageQueryMap = getPageQueryMap(param);
            if (this.getNeedCache()) {
                convertObjectAndPutCache(combinedResults, this.getCacheKey(), pageQueryMap);
            }
            if (this.getNeedYoY()) {
                // 同比
                List<DynamicObject> compareCombinedResults = executeTasks(getTasks(context, pairs, 12), semaphore,TaskType.ER_TRIP_TASK);
                dataMap.put("compare", compareCombinedResults);
                // 放缓存
                if (this.getNeedCache()) {
                    convertObjectAndPutCache(compareCombinedResults, this.getCacheKey() + "_compare", pageQueryMap);
                }
            }
            long end = System.currentTimeMillis();
            logger.info("查询使用时间: {}", (end - start));
        }
        // With isNeedDB false the map is returned empty, and callers then find neither "current"
        // nor "compare".
        return dataMap;
    }

    /**
     * Keeps only the summary fields of each row, with an empty string for the last SummaryModel
     * argument. Collecting from the parallel stream keeps the list order.
     */
    private void convertObjectAndPutCache(List<DynamicObject> combinedResults, String CacheKey, Map<String, Object> pageQueryMap) {
        List<SummaryModel> summaryModels = combinedResults.parallelStream().map(dynamicObject ->
                new SummaryModel(
                        dynamicObject.getLong("id"),
                        dynamicObject.getBigDecimal("summaryamount"),
                        dynamicObject.getString("orgid"),
                        dynamicObject.getDate("summarystart"),
                        dynamicObject.getDate("summaryend"),
                        dynamicObject.getString("orgtype"),
                        ""
                )
        ).collect(Collectors.toList());
        CacheManager.put(CacheKey, summaryModels, pageQueryMap);
    }


    /**
     * Builds one ORM input per date range with the current params and org ids, and merges them in
     * a single AlgoX session. commit waits up to 600 seconds. Failures from output, commit, read
     * or filter are logged and leave the empty list as the result. Errors while the inputs are
     * being built still propagate.
     */
    protected List<DynamicObject> getCurrentAlgox(RequestContext context, List<DateRange> pairs) {
        JobSession tripBoards = AlgoX.createSession("TripBoards_current");
        List<DynamicObject> result = new ArrayList<>();
        List<Input> inputs = Lists.newArrayListWithCapacity(16);
        for (DateRange pair : pairs) {
            Map<String, Object> compareParamMap = TripBoardsUtil.createParamMap(
                    pair.getStart(),
                    pair.getEnd(),
                    context);
            compareParamMap.put("orgIds", getParam().get("orgIds"));
            OrmInput ormInput = new OrmInput(this.getClass().getName(), getFormId(), getSelectProps(), getFilters(compareParamMap));
            inputs.add(ormInput);
        }
        DataSetX dataSetX = tripBoards.fromInput(inputs.toArray(new Input[0]));
        RowMeta rowMeta = dataSetX.getRowMeta();
        DataSetOutput dataSetOutput = new DataSetOutput(rowMeta);

        try {
            long start = System.currentTimeMillis();
            dataSetX.output(dataSetOutput);
            tripBoards.commit(600, TimeUnit.SECONDS);
            DynamicObjectCollection plainDynamicObjectCollection;
            // The DataSet is closed once it is copied into a plain DynamicObjectCollection, before
            // dataFilter runs.
            try (DataSet rows = tripBoards.readDataSet(dataSetOutput.getId())) {
                plainDynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(rows);
            }
            result = (List<DynamicObject>) dataFilter(plainDynamicObjectCollection);

            logger.info("algox used {},algox size {}", System.currentTimeMillis() - start, result.size());
        } catch (Exception ex) {
            logger.error("algox error", ex);
        }
        return result;
    }

    /**
     * Same flow as getCurrentAlgox, but each range starts 12 months earlier and its end goes
     * through shiftEnd, so month ends stay month ends.
     */
    protected List<DynamicObject> getCompareAlgox(RequestContext context, List<DateRange> pairs) {
        JobSession tripBoards = AlgoX.createSession("TripBoards_compare");
        List<DynamicObject> result = new ArrayList<>();
        List<Input> inputs = new ArrayList<>(16);
        for (DateRange pair : pairs) {
            LocalDate beginDate = pair.getStart().minusMonths(12);
            LocalDate endDate = shiftEnd(pair.getEnd(), 12);
            Map<String, Object> compareParamMap = TripBoardsUtil.createParamMap(
                    beginDate,
                    endDate,
                    context);
            compareParamMap.put("orgIds", getParam().get("orgIds"));
            OrmInput ormInput = new OrmInput(this.getClass().getName(), getFormId(), getSelectProps(), getFilters(compareParamMap));
            inputs.add(ormInput);
        }
        DataSetX dataSetX = tripBoards.fromInput(inputs.toArray(new Input[0]));
        RowMeta rowMeta = dataSetX.getRowMeta();
        DataSetOutput dataSetOutput = new DataSetOutput(rowMeta);

        try {
            long start = System.currentTimeMillis();
            dataSetX.output(dataSetOutput);
            tripBoards.commit(600, TimeUnit.SECONDS);
            DynamicObjectCollection plainDynamicObjectCollection;
            try (DataSet rows = tripBoards.readDataSet(dataSetOutput.getId())) {
                plainDynamicObjectCollection = ORM.create().toPlainDynamicObjectCollection(rows);
            }
            result = (List<DynamicObject>) dataFilter(plainDynamicObjectCollection);

            logger.info("algox used{},algox size{}", System.currentTimeMillis() - start, result.size());
        } catch (Exception ex) {
            logger.error("algox error", ex);
        }
        return result;
    }


    /**
     * Builds the key the cached lists are stored under: the snapped beginDate and endDate, the
     * "rootOrg" id and, if present, the isReal value.
     */
    protected static Map<String, Object> getPageQueryMap(Map<String, Object> param) {
        Map<String, Object> queryMap = new HashMap<>(16);
        queryMap.put("starttime", param.get("beginDate"));
        queryMap.put("endtime", param.get("endDate"));
        queryMap.put("orgid", param.get("rootOrg"));
        if (param.containsKey("isReal")) {
            queryMap.put("isReal", param.get("isReal"));
        }
        return queryMap;
    }

    /**
     * Each task gets up to 3 attempts and stops at the first success. A task that fails all 3
     * makes the whole call throw, so no partial result is returned. Row order across tasks is not kept.
     */
    private static List<DynamicObject> executeTasks(List<Callable<List<DynamicObject>>> tasks, Semaphore semaphore,TaskType taskType) {
        ConcurrentLinkedQueue<DynamicObject> combinedResults = new ConcurrentLinkedQueue<>();
        int retryCount = 3;
        // Tasks start from a parallel stream, and each attempt holds one semaphore permit while it
        // blocks on the submitted future. The permit is released in finally after every attempt.
        tasks.parallelStream().forEach(task -> {
            for (int i = 0; i < retryCount; i++) {
                try {
                    semaphore.acquire();
                    combinedResults.addAll(ThreadService.submit(task,taskType).get());
                    break;
                } catch (Exception e) {
                    logger.error("executeTasks error", e);
                    if (i == retryCount - 1) {
                        // The exception leaves forEach and so leaves executeTasks itself. Rows
                        // already collected from other tasks are thrown away.
                        throw new IllegalStateException("executeTasks error", e);
                    }
                } finally {
                    semaphore.release();
                }
            }
        });
        return new ArrayList<>(combinedResults);
    }

    // 封装时间间隔并且执行查询任务
    private List<Callable<List<DynamicObject>>> getTasks(RequestContext context, List<DateRange> pairs, int minusMonth) {
        return pairs.stream()
                .map(pair -> (Callable<List<DynamicObject>>) () -> querySummaryDBData(
                        context,
                        pair.getStart().minusMonths(minusMonth),
                        shiftEnd(pair.getEnd(), minusMonth)))
                .collect(Collectors.toList());
    }

    /**
     * Moves end back by minusMonth months and keeps month ends at month end. For example, with 12,
     * the 28th of February maps to the 29th when the earlier year is a leap year, while a
     * mid-month 15th simply becomes the 15th.
     */
    protected static LocalDate shiftEnd(LocalDate end, int minusMonth) {
        LocalDate shifted = end.minusMonths(minusMonth);
        return end.equals(end.with(TemporalAdjusters.lastDayOfMonth()))
                ? shifted.with(TemporalAdjusters.lastDayOfMonth()) : shifted;
    }


    // 时间段查维度汇总表
    public List<DynamicObject> querySummaryDBData(RequestContext context, LocalDate start, LocalDate end) {
        List<DynamicObject> resultList = null;
        try {
            // 设置参数
            Map<String, Object> compareParamMap = TripBoardsUtil.createParamMap(
                    start,
                    end,
                    context);
            compareParamMap.put("orgIds", getParam().get("orgIds"));
            // 设置上下文
            RequestContext.copyAndSet(context);
            String formId = getFormId();
            String selectProps = getSelectProps();
            QFilter[] filters = getFilters(compareParamMap);

            DynamicObjectCollection query = QueryServiceHelper.query(formId, selectProps, filters);
            resultList = new ArrayList<>(query.size());
            // dataFilter gets a mutable copy of the query result and must return a List.
            resultList.addAll((List<DynamicObject>) dataFilter(new ArrayList<>(query)));

        } catch (Exception e) {
            logger.error("时间段查询失败", e);
        }
        return resultList;
    }

    /**
     * Always returns true here, so both paths in queryData query the database unless a subclass
     * overrides this.
     */
    @Override
    public Boolean isNeedDB() {
        return Boolean.TRUE;
    }
}
