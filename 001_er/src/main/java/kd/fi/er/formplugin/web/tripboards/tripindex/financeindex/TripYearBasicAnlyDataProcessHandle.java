/*
 * Builds the data for a year-over-year trip-expense bar chart that sets the monthly totals of the
 * end date's year beside those of the year before. The gtInThresholdFlag parameter selects one of
 * two modes. With it, queryData loads a stored, compressed chart map from er_index_result and only
 * relabels it for non-Chinese locales, and dataFilter and dataHandle pass it through. Without it,
 * queryData reads er_yoy_summary rows for both years on two background tasks, dataFilter sums
 * their order amounts per year and month, and dataHandle turns those tuples into bar series,
 * legend, axis and title. The static helpers getAmountUnitSet, getResult and getXAxisCompareSet
 * handle the month ordering and the choice between yuan and ten-thousand yuan.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IPageCache;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.tripindex.TripOrderDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.StringUtils;

// 年度趋势分析、同比分析
public class TripYearBasicAnlyDataProcessHandle extends TripOrderDataProcessHandle {

    private static final Log logger = LogFactory.getLog(TripYearBasicAnlyDataProcessHandle.class);

    /**
     * Passes the request parameters to the base handle and switches its YoY flag off; the
     * prior-year figures here come from the second query in queryData.
     */
    public TripYearBasicAnlyDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }

    /**
     * Returns either a ready chart map when gtInThresholdFlag is set, or a map holding "current"
     * and "compare" lists of SummaryModel for dataFilter to aggregate; null means no usable stored
     * result was found.
     */
    @Override
    public Object queryData(RequestContext requestContext) {
        Map<String, Object> param = getParam();
        if (param.containsKey("gtInThresholdFlag")) {
            Object rootOrg = param.get("rootOrg");
            LocalDate endDate = (LocalDate) param.get("endDate");
            // The stored result is keyed by the root org and the year of endDate; for example,
            // root org 100 and end date 2024-06-30 give the key YOY_100_2024.
            DynamicObject dynamicObject =
                QueryServiceHelper.queryOne("er_index_result", "result_tag", new QFilter[]{
                    new QFilter("cachekey", "=", "YOY_" + rootOrg + "_" + endDate.getYear())});
            if (dynamicObject == null) {
                return null;
            } else {
                String tag = dynamicObject.getString("result_tag");
                if (StringUtils.isEmpty(tag)) {
                    return null;
                } else {
                    String language = Lang.get().getLocale().getLanguage();
                    // The tag is Base64 text that CacheManager decompresses and deserializes back
                    // into a JSON string, which is then parsed into the chart map.
                    Map resultMap = JSONObject.parseObject(CacheManager.deserialize(
                            CacheManager.decompress(Base64.getDecoder().decode(tag)), String.class),
                        Map.class);
                    if (resultMap == null) {
                        return resultMap;
                    }
                    Object title = resultMap.get("yoy_title");
                    // Chinese locales get the stored map unchanged; for other locales, Chinese
                    // labels are rebuilt from resource strings.
                    if (!"zh".equals(language)) {
                        // The title is replaced only while it still holds Chinese text, and
                        // isNumberFormatter (false when absent) picks between the yuan and the
                        // ten-thousand-yuan wording.
                        if (title != null && TripBoardsUtil.containsChinese(title.toString())) {
                            Boolean isNumberFormatter =
                                (Boolean) resultMap.getOrDefault("isNumberFormatter", false);

                            title = ResManager.loadKDString("商旅费用同比分析（元）", "TripBoard_13", "fi-er-business");
                            String tenThousandTitle = ResManager.loadKDString("商旅费用同比分析（万元）",
                                "TripBoard_13_1", "fi-er-business");
                            resultMap.put("yoy_title", isNumberFormatter ? tenThousandTitle : title);
                        }
                        // Missing sections become empty JSON objects or arrays, so the relabel
                        // blocks below skip them instead of failing.
                        JSONObject xAxis =
                            !resultMap.containsKey("xAxis") ? new JSONObject() : (JSONObject) resultMap.get("xAxis");
                        JSONObject legend =
                            !resultMap.containsKey("legend") ? new JSONObject() : (JSONObject) resultMap.get("legend");
                        JSONArray series =
                            !resultMap.containsKey("series") ? new JSONArray() : (JSONArray) resultMap.get("series");
                        String monthSuffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0",
                            "fi-er-business");
                        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business");
                        if (!xAxis.isEmpty()) {
                            JSONArray monthArray = xAxis.getJSONArray("data");
                            JSONArray newArray = new JSONArray();
                            for (Object o : monthArray) {
                                String month = o.toString();
                                // A Chinese month label is taken to end in a one-character suffix:
                                // that last character is cut and a space plus the localized month
                                // suffix is appended, so "3" with the Chinese suffix becomes "3 "
                                // followed by the translated suffix.
                                if (TripBoardsUtil.containsChinese(month)) {
                                    month = month.substring(0, month.length() - 1) + " " + monthSuffix;
                                }
                                newArray.add(month);
                            }
                            xAxis.put("data", newArray);
                        }
                        if (!legend.isEmpty()) {
                            JSONArray yearArray = legend.getJSONArray("data");
                            JSONArray newArray = new JSONArray();
                            for (Object o : yearArray) {
                                String year = o.toString();
                                // Year labels are handled the same way but without the space: the
                                // last character is replaced by the localized year suffix directly
                                // after the digits.
                                if (TripBoardsUtil.containsChinese(year)) {
                                    year = year.substring(0, year.length() - 1) + yearSuffix;
                                }
                                newArray.add(year);
                            }
                            legend.put("data", newArray);
                        }
                        // Series names carry the same year labels as the legend, so they are
                        // rewritten by the same rule and both sets stay identical.
                        if (!series.isEmpty()) {
                            for (int i = 0; i < series.size(); i++) {
                                JSONObject dataJson = series.getJSONObject(i);
                                String name = dataJson.getString("name");
                                if (TripBoardsUtil.containsChinese(name)) {
                                    name = name.substring(0, name.length() - 1) + yearSuffix;
                                }
                                dataJson.put("name", name);
                            }
                        }
                    }
                    return resultMap;
                }
            }
        } else {
            // Both tasks work on their own copy of the parameters, so the per-task year entry
            // never touches the shared map.
            Map<String, Object> newParam = new HashMap<>(param);
            // 本期
            // 将本期时间设置为年底，同时对比去年同期
            LocalDate endDate = (LocalDate)param.get("endDate");
            // Moving the end date to 31 December makes the current period the whole year; for
            // example, 2024-06-15 becomes 2024-12-31, which is queried as year "2024", and the
            // comparison is queried as "2023".
            LocalDate newEndDate = endDate.with(TemporalAdjusters.lastDayOfYear());
            // Each task publishes its list through an AtomicReference; if a task throws, the
            // reference keeps its empty initial list, so dataFilter still receives two lists.
            AtomicReference<List<SummaryModel>> summaryModels = new AtomicReference<>(new ArrayList<>(16));
            long startTime = System.currentTimeMillis();
            // The latch counts the two tasks; each task counts down in its finally block, so the
            // wait below ends even when a query throws.
            CountDownLatch count = new CountDownLatch(2);
            // 获取可用处理器数
            int availableProcessors = Runtime.getRuntime().availableProcessors();
            // 创建固定数量的线程池
            ExecutorService executor = Executors.newFixedThreadPool(availableProcessors * 4);
            ThreadService.execute(() -> {

                try {
                    Map<String, Object> tmpParam = new HashMap<>(newParam);
                    tmpParam.put("year", String.valueOf((newEndDate.getYear())));
                    long queryStart = System.currentTimeMillis();
                    DynamicObjectCollection result =
                        QueryServiceHelper.query(getFormId(), getSelectProps(), getFilters(tmpParam));
                    logger.info("查询当期使用时间{}", System.currentTimeMillis() - queryStart);
                    // The base class's dataFilter is called explicitly, because this class's
                    // override casts its input to a Map and would not accept the raw row
                    // collection.
                    List<DynamicObject> currentFilterData = (List<DynamicObject>)super.dataFilter(result);

                    // 定义每批处理的数据量
                    int batchSize = 10000; // 每批处理10000条数据，可以根据实际情况调整
                    List<SummaryModel> results = new ArrayList<>();
                    int totalSize = currentFilterData.size();
                    // 创建所有任务
                    List<CompletableFuture<List<SummaryModel>>> futures = IntStream
                        .range(0, (totalSize + batchSize - 1) / batchSize).mapToObj(
                            batchIndex -> CompletableFuture.supplyAsync(
                                () -> processBatch(currentFilterData, batchIndex * batchSize, batchSize), executor))
                        .collect(Collectors.toList());
                    // 等待所有任务完成并合并结果
                    for (CompletableFuture<List<SummaryModel>> future : futures) {
                        try {
                            results.addAll(future.get());
                        } catch (InterruptedException | ExecutionException ex) {
                            logger.error("YOY current thread error", ex);
                        }
                    }
                    summaryModels.set(results);
                } catch (Exception ex) {
                    logger.error("YOY current  error", ex);
                } finally {
                    count.countDown();
                }

            }, TaskType.ER_TRIP_TASK);
            // 对比
            AtomicReference<List<SummaryModel>> compareSummaryModels = new AtomicReference<>(new ArrayList<>(16));
            ThreadService.execute(() -> {
                try {
                    Map<String, Object> tmpParam = new HashMap<>(newParam);
                    // Going back twelve months from 31 December lands in December of the previous
                    // year, so this task always queries the year before the current one.
                    tmpParam.put("year", String.valueOf(newEndDate.minusMonths(12).getYear()));
                    long queryStart = System.currentTimeMillis();
                    DynamicObjectCollection result =
                        QueryServiceHelper.query(getFormId(), getSelectProps(), getFilters(tmpParam));
                    logger.info("查询同比使用时间{}", System.currentTimeMillis() - queryStart);
                    List<DynamicObject> compareFilterData = (List<DynamicObject>)super.dataFilter(result);
                    // 定义每批处理的数据量
                    int batchSize = 10000; // 每批处理10000条数据，可以根据实际情况调整
                    List<SummaryModel> results = new ArrayList<>();
                    int totalSize = compareFilterData.size();
                    // Uses the same batching as the current-year task and shares the same
                    // executor.
                    List<CompletableFuture<List<SummaryModel>>> futures = IntStream
                        .range(0, (totalSize + batchSize - 1) / batchSize).mapToObj(
                            batchIndex -> CompletableFuture.supplyAsync(
                                () -> processBatch(compareFilterData, batchIndex * batchSize, batchSize), executor))
                        .collect(Collectors.toList());
                    // 等待所有任务完成并合并结果
                    for (CompletableFuture<List<SummaryModel>> future : futures) {
                        try {
                            results.addAll(future.get());
                        } catch (InterruptedException | ExecutionException ex) {
                            logger.error("YOY compare thread error", ex);
                        }
                    }
                    compareSummaryModels.set(results);
                } catch (Exception ex) {
                    logger.error("YOY compare  error", ex);
                } finally {
                    count.countDown();
                }
            }, TaskType.ER_TRIP_TASK);
            try {
                // Blocks the calling thread until both tasks have counted down, so both references
                // are final before they are read.
                count.await();
                executor.shutdown();
            } catch (InterruptedException e) {
                logger.error("YOY await error", e);
            }
            // "current" holds the end date's year and "compare" the year before; dataFilter pools
            // both, since their tuples differ by year.
            Map<String, Object> resultMap = new HashMap<>(4);
            resultMap.put("current", summaryModels.get());
            resultMap.put("compare", compareSummaryModels.get());
            logger.info("YOY used time {}", System.currentTimeMillis() - startTime);
            return resultMap;
        }
    }

    /**
     * Converts the rows from start to start+batchSize-1 into SummaryModel objects built from the
     * otherdatasummary_tag JSON, the summary start and end dates and the org id. Skip and limit on
     * an ordered list stream follow encounter order even in parallel, so each batch covers its own
     * slice. A row whose conversion throws is logged, mapped to null and removed by the filter.
     */
    private static List<SummaryModel> processBatch(List<DynamicObject> data, int start, int batchSize) {
        return data.parallelStream().skip(start) // 跳过之前已处理的数据
            .limit(batchSize) // 限制处理数据的数量
            .map(dynamicObject -> {
                try {
                    return new SummaryModel(dynamicObject.getString("otherdatasummary_tag"), null,
                        dynamicObject.getDate("summarystart"), dynamicObject.getDate("summaryend"), "",
                        dynamicObject.getString("orgid"));
                } catch (Exception e) {
                    logger.error("convert summarymodel error ", e);
                    return null;
                }
            }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * With gtInThresholdFlag the stored chart map passes through untouched; otherwise the current
     * and compare lists are pooled, summed per calendar month and returned as (year, month,
     * amount) tuples sorted by year, then month.
     */
    @Override
    public Object dataFilter(Object data) {
        // 转换格式
        Map<String, Object> param = getParam();
        if (param.containsKey("gtInThresholdFlag")) {
            return data;
        }

        Map<String, Object> resultMap = (Map<String, Object>)data;
        List<ThreeTuple<Integer, Integer, BigDecimal>> returnData = new ArrayList<>(16);
        if (resultMap.isEmpty()) {
            return returnData;
        }
        Map<String, BigDecimal> dataMap = new HashMap<>(16);
        List<SummaryModel> filteredData = new ArrayList<>(16);
        // Both years go into one list; their months cannot collide, because dealData keys by year
        // and month together.
        resultMap.forEach((key, value) -> filteredData.addAll(new ArrayList<>((List<SummaryModel>)value)));
        dataMap.putAll(dealData(filteredData));

        returnData = dataMap.entrySet().stream().map(entry -> {
            String key = entry.getKey();
            // Keys have the form year-month with an unpadded month, so "2023-7" gives the tuple
            // (2023, 7, amount); sorting is numeric, so month 10 follows month 9.
            String[] yearAndMonth = key.split("-");
            return new ThreeTuple<>(Integer.parseInt(yearAndMonth[0]), Integer.parseInt(yearAndMonth[1]),
                entry.getValue());
        }).sorted(Comparator.comparingInt((ThreeTuple<Integer, Integer, BigDecimal> th) -> (int)th.item1)
                .thenComparingInt(th -> (int)th.item2))
            .collect(Collectors.toList());
        return returnData;
    }

    /**
     * Groups the models by summary end date and unions the order strings of each group, so an
     * order listed by several models with the same end date counts once. The amounts are then
     * summed into a year-month key, and groups whose end dates fall in the same month are added
     * together by merge. Deduplication happens only inside a group, not across different end
     * dates.
     */
    private Map<String, BigDecimal> dealData(List<SummaryModel> allData) {
        Map<String, BigDecimal> dataMap = new HashMap<>(16);
        Map<Date, List<SummaryModel>> summaryGroup =
            allData.stream().collect(Collectors.groupingBy(SummaryModel::getSummaryEnd));
        for (Map.Entry<Date, List<SummaryModel>> entry : summaryGroup.entrySet()) {
            Date time = entry.getKey();
            LocalDate date = TripBoardsUtil.convertDateToLocalDate(time);
            List<SummaryModel> value = entry.getValue();
            Set<String> allOrderInfoSet = new HashSet<>();
            BigDecimal totalAmount = BigDecimal.ZERO;
            for (SummaryModel summaryModel : value) {
                // otherSummary must parse as a JSON array; its elements are compared as strings
                // for deduplication.
                JSONArray orderArray = JSONObject.parseArray(summaryModel.getOtherSummary());
                allOrderInfoSet.addAll(
                    new HashSet<>(orderArray.stream().map(String::valueOf).collect(Collectors.toSet())));
            }
            for (String orderInfo : allOrderInfoSet) {
                // 订单信息以$分隔，第二段为金额
                String[] info = orderInfo.split("\\$");
                // The amount is the second $-separated segment; for example, an entry "X$120.50"
                // adds 120.50, and an entry without a $ throws here.
                String totalamountStr = info[1];
                BigDecimal bigDecimal = new BigDecimal(totalamountStr);
                // Amounts equal to ConvertUtil's initial order amount are skipped, so orders still
                // holding that value add nothing to the month.
                if (bigDecimal.compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
                    continue;
                }
                totalAmount = totalAmount.add(bigDecimal);
            }
            String key = date.getYear() + "-" + date.getMonthValue();
            dataMap.merge(key, totalAmount, BigDecimal::add);

        }
        return dataMap;
    }

    /**
     * Publishes the chart through setDataResult. In threshold mode the stored map goes out as is,
     * and a missing map becomes an empty-chart map only under the isPc test; otherwise the tuples
     * from dataFilter are turned into a bar chart.
     */
    @Override
    public void dataHandle(Object data) {
        Map<String, Object> param = getParam();
        if (param.containsKey("gtInThresholdFlag")) {
            if (data == null) {
                IPageCache pageCache = getPageCache();
                // The empty-chart map with the flags from compatibleMobile is used only when the
                // page cache has an isPc entry or that entry reads "false"; otherwise the null
                // result is passed on.
                if (pageCache.getAll().containsKey("isPc") || "false".equals(pageCache.get("isPc"))) {
                    Map<String, Object> nullChartMap = TripBoardsUtil.getNullChartMap();
                    compatibleMobile(nullChartMap);
                    setDataResult(nullChartMap);
                } else {
                    setDataResult(data);
                }
            } else {
                setDataResult(data);
            }
        } else {
            Map<String, Object> nullChartMap = TripBoardsUtil.getNullChartMap();
            IPageCache pageCache = getPageCache();
            // Null data and an empty tuple list both end in the empty-chart map, with the view
            // flags added under the same isPc test.
            if (data == null) {
                if (pageCache.getAll().containsKey("isPc") || "false".equals(pageCache.get("isPc"))) {
                    compatibleMobile(nullChartMap);
                }
                setDataResult(nullChartMap);
                return;
            }
            List<ThreeTuple<Integer, Integer, BigDecimal>> returnData =
                (List<ThreeTuple<Integer, Integer, BigDecimal>>)data;
            if (returnData.isEmpty()) {
                if (pageCache.getAll().containsKey("isPc") || "false".equals(pageCache.get("isPc"))) {
                    compatibleMobile(nullChartMap);
                }
                setDataResult(nullChartMap);
                return;
            }
            String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business");
            // Legend years sort numerically once the year suffix is stripped, so 2023 comes before
            // 2024; labels for the same year collapse into one.
            Set<String> years = new TreeSet<>(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    if (Integer.parseInt(o1.replace(yearSuffix, "")) > Integer.parseInt(o2.replace(yearSuffix, "")))
                        return 1;
                    if (Integer.parseInt(o1.replace(yearSuffix, "")) < Integer.parseInt(o2.replace(yearSuffix, "")))
                        return -1;
                    return 0;
                }
            });
            LocalDate newEndDate = (LocalDate)param.get("endDate");
            // 本年的每一月
            List<String> monthsBetweenDates =
                TripBoardsUtil.getMonthsBetweenDates(newEndDate.with(TemporalAdjusters.firstDayOfYear()),
                    newEndDate.with(TemporalAdjusters.lastDayOfYear()), "MM");
            // 本年月+去年月
            Set<String> tmpXAxisData = getXAxisCompareSet();
            String suffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business");

            for (ThreeTuple<Integer, Integer, BigDecimal> returnDatum : returnData) {
                Integer year = returnDatum.item1;
                tmpXAxisData.add(returnDatum.item2 + suffix);
                years.add(year + yearSuffix);
            }

            // getAmountUnitSet decides from all non-zero amounts whether to show ten-thousands;
            // true selects the ten-thousand-yuan title and makes getResult format each value.
            boolean isNumberFormatter = getAmountUnitSet(years, tmpXAxisData, returnData);
            // 转成bar需要的格式:[{"type:bar", "name:2023年","data:[100,200]"}]
            Result result = getResult(isNumberFormatter, years, tmpXAxisData, monthsBetweenDates, returnData, "bar");
            // 作X轴
            String language = Lang.get().getLocale().getLanguage();
            // The month labels are rebuilt with the suffix inside the pattern; outside Chinese the
            // suffix is put in single quotes, the date-pattern escape for literal text, so its
            // letters are not read as pattern fields.
            String pattern = "MM" + suffix;
            if (!"zh".equals(language)) {
                pattern = "MM'" + suffix + "'";
            }
            monthsBetweenDates =
                TripBoardsUtil.getMonthsBetweenDates(newEndDate.with(TemporalAdjusters.firstDayOfYear()),
                    newEndDate.with(TemporalAdjusters.lastDayOfYear()), pattern);
            JSONArray jsonArray = result.jsonArray;
            ChartConfig barConfig = getChartConfig(jsonArray, monthsBetweenDates, years);
            Map<String, Object> returnMap = ChartFactory.createChart("BAR", barConfig);
            String title = ResManager.loadKDString("商旅费用同比分析（元）", "TripBoard_13", "fi-er-business");
            String tenThousandTitle =
                ResManager.loadKDString("商旅费用同比分析（万元）", "TripBoard_13_1", "fi-er-business");
            // yoy_title and isNumberFormatter are the same keys that the threshold branch of
            // queryData reads from a stored map.
            returnMap.put("yoy_title", isNumberFormatter ? tenThousandTitle : title);
            returnMap.put("isNumberFormatter", isNumberFormatter);
            // Under the isPc test, the matching null-data view is switched off: the org view when
            // mob_cacheKey names a non-empty parameter, the all view otherwise.
            if (pageCache.getAll().containsKey("isPc") || "false".equals(pageCache.get("isPc"))) {
                if (param.containsKey("mob_cacheKey")
                    && StringUtils.isNotEmpty(param.get(param.get("mob_cacheKey").toString()).toString())) {
                    returnMap.put("null_data_yoy_org_view", false);
                } else {
                    returnMap.put("null_data_yoy_all_view", false);
                }
            }
            setDataResult(returnMap);
        }
    }

    /**
     * Marks the empty-chart map for one of two view pairs. When the parameter whose name is the
     * value of mob_cacheKey is non-empty, the org null-data view is shown and its mobile chart
     * panel hidden. Otherwise the all-orgs null-data view is shown and its chart panel hidden.
     */
    private void compatibleMobile(Map<String, Object> nullChartMap) {
        Map<String, Object> param = getParam();
        if (param.containsKey("mob_cacheKey")
            && StringUtils.isNotEmpty(param.get(param.get("mob_cacheKey").toString()).toString())) {
            nullChartMap.put("null_data_yoy_org_view", true);
            nullChartMap.put("yoy_anal_flex_mob_view", false);
        } else {
            nullChartMap.put("null_data_yoy_all_view", true);
            nullChartMap.put("yoy_anal_flex_view", false);
        }
    }

    /**
     * Assembles the bar chart config: the series from getResult, a category x-axis with the month
     * labels and automatic label interval, a value y-axis, an axis-triggered tooltip, a small
     * top-right legend listing the years, and a grid offset of 20 from the top.
     */
    private static ChartConfig getChartConfig(JSONArray jsonArray, List<String> monthsBetweenDates, Set<String> years) {
        ChartConfig barConfig = new ChartConfig();
        barConfig.setSeriesList(jsonArray);
        Map<String, Object> xAxisMap = Maps.newHashMapWithExpectedSize(4);
        xAxisMap.put("type", "category");
        xAxisMap.put("data", monthsBetweenDates);
        Map<String, Object> axisLabelMap = Maps.newHashMapWithExpectedSize(4);
        axisLabelMap.put("interval", "auto");
        xAxisMap.put("axisLabel", axisLabelMap);
        barConfig.setxAxisMap(xAxisMap);
        Map<String, Object> yAxisMap = Maps.newHashMapWithExpectedSize(4);
        yAxisMap.put("type", "value");
        barConfig.setyAxisMap(yAxisMap);
        Map<String, Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
        toolTipMap.put("show", true);
        toolTipMap.put("trigger", "axis");
        barConfig.setTooltipMap(toolTipMap);
        Map<String, Object> legendMap = Maps.newHashMapWithExpectedSize(4);
        legendMap.put("show", true);
        legendMap.put("right", "10");
        legendMap.put("top", "1");
        legendMap.put("itemWidth", 10);
        legendMap.put("itemHeight", 10);
        legendMap.put("data", years);
        barConfig.setLegendMap(legendMap);
        Map<String, Object> gridMap = Maps.newHashMapWithExpectedSize(8);
        gridMap.put("top", "20");
        barConfig.setGridMap(gridMap);
        return barConfig;
    }

    /**
     * Builds one series per year, in the iteration order of the years set. For each calendar month
     * in monthsBetweenDates, it scans xAxisData for the same month number, so a series gets one
     * value per month that has data in either year, in calendar order, and zero where its own year
     * has none. For example, years 2023 and 2024, xAxisData holding months 3 and 5, and tuples
     * (2023, 3, 100) and (2024, 5, 200) give 2023 the data [100, 0] and 2024 the data [0, 200].
     */
    public static Result getResult(boolean isNumberFormatter, Set<String> years, Set<String> xAxisData,
        List<String> monthsBetweenDates, List<ThreeTuple<Integer, Integer, BigDecimal>> returnData, String chartType) {
        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business");
        Iterator<String> iterator = years.iterator();
        JSONArray jsonArray = new JSONArray();

        while (iterator.hasNext()) {
            Map<String, Object> jsonObject = new HashMap<String, Object>();
            List<Object> datas = Lists.newArrayListWithCapacity(16);
            String next = iterator.next();
            for (String monthsBetweenDate : monthsBetweenDates) {
                for (String month : xAxisData) {
                    int month_int = Integer.parseInt(month.replace(
                        ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business"), ""));
                    if (month_int != Integer.parseInt(monthsBetweenDate)) {
                        continue;
                    }
                    // The year is matched by appending the year suffix to the tuple's year and
                    // comparing the result with the legend label.
                    boolean hasValue = returnData.stream().anyMatch(
                        tuple -> (tuple.item1.toString() + yearSuffix).equals(next) && tuple.item2.equals(month_int));
                    if (hasValue) {
                        ThreeTuple<Integer, Integer, BigDecimal> threeTuple = returnData.stream().filter(
                            tuple -> (tuple.item1.toString() + yearSuffix).equals(next) && tuple.item2.equals(month_int))
                            .findFirst().get();
                        // With isNumberFormatter each amount goes through
                        // TripBoardsUtil.numberFormatter; otherwise the raw BigDecimal is used.
                        datas.add(isNumberFormatter
                            ? TripBoardsUtil.numberFormatter(threeTuple.item3, isNumberFormatter) : threeTuple.item3);
                    } else {
                        datas.add(BigDecimal.ZERO);
                    }
                }
            }
            jsonObject.put("type", chartType);
            jsonObject.put("name", next);
            jsonObject.put("data", datas);
            // Bar series get a fixed width of 10; any other chart type gets an empty areaStyle
            // object instead.
            if ("bar".equals(chartType)) {
                jsonObject.put("barWidth", 10);
            } else {
                jsonObject.put("areaStyle", new JSONObject());
            }
            jsonArray.add(jsonObject);
        }
        return new Result(isNumberFormatter, jsonArray);
    }

    /**
     * Pairs the unit flag with the series array built by getResult.
     */
    public static class Result {

        public final boolean isNumberFormatter;
        public final JSONArray jsonArray;

        public Result(boolean isNumberFormatter, JSONArray jsonArray) {
            this.isNumberFormatter = isNumberFormatter;
            this.jsonArray = jsonArray;
        }
    }

    /**
     * Gathers the amount for each year label in years and each month in xAxisData that has a
     * tuple, leaving out zeros, and hands the list to TripBoardsUtil.amountUnitConvert, whose
     * answer becomes isNumberFormatter. The year is matched by stripping the suffix from the label
     * and comparing the digits with the tuple's year as text.
     */
    public static Boolean getAmountUnitSet(Set<String> years, Set<String> xAxisData,
        List<ThreeTuple<Integer, Integer, BigDecimal>> returnData) {
        Iterator<String> iterator = years.iterator();
        List<BigDecimal> amountUnitSet = new ArrayList<>(16);
        String monthSuffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business");
        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business");
        while (iterator.hasNext()) {
            String next = iterator.next();
            String tmpNext = next.replace(yearSuffix, "");
            for (String month : xAxisData) {
                int month_int = Integer.parseInt(month.replace(monthSuffix, ""));
                boolean hasValue = returnData.stream()
                    .anyMatch(tuple -> tuple.item1.toString().equals(tmpNext) && tuple.item2.equals(month_int));
                if (hasValue) {
                    ThreeTuple<Integer, Integer, BigDecimal> threeTuple = returnData.stream()
                        .filter(tuple -> tuple.item1.toString().equals(tmpNext) && tuple.item2.equals(month_int))
                        .findFirst().get();
                    if (BigDecimal.ZERO.compareTo(threeTuple.item3) == 0) {
                        continue;
                    }
                    amountUnitSet.add(threeTuple.item3);
                }
            }

        }
        return TripBoardsUtil.amountUnitConvert(amountUnitSet);
    }

    /**
     * Returns an empty sorted set for month labels, ordered by the number left after removing the
     * month suffix, so 10 follows 9 and two labels with the same number count as one; a label that
     * is not numeric after stripping throws NumberFormatException when inserted.
     */
    public static Set<String> getXAxisCompareSet() {
        return Sets.newTreeSet(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                String new_o1 =
                    o1.replace(ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business"),
                        "");
                String new_o2 =
                    o2.replace(ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business"),
                        "");
                int int_o1 = Integer.parseInt(new_o1);
                int int_o2 = Integer.parseInt(new_o2);
                if (int_o1 > int_o2)
                    return 1;
                if (int_o1 < int_o2)
                    return -1;
                return 0;
            }
        });
    }

    /**
     * Summary rows for both years are read from er_yoy_summary.
     */
    @Override
    public String getFormId() {
        return "er_yoy_summary";
    }

    /**
     * Selects the fields that processBatch reads, plus orgtype.
     */
    @Override
    public String getSelectProps() {
        return "summarystart,summaryend,orgid,otherdatasummary_tag,orgtype";
    }

    @Override
    public Boolean getNeedCache() {
        return Boolean.FALSE;
    }

    /**
     * Restricts the query to one summaryyear. When there are at most 500 org ids, or a schedule
     * entry is present, the query is also limited to those org ids as strings with nulls dropped,
     * and the org-filter flag is set. With more than 500 ids and no schedule entry, only the year
     * filter applies and the flag is left unchanged.
     */
    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        Set<Long> orgIds = (Set<Long>)filterMap.get("orgIds");
        String year = (String)filterMap.get("year");
        QFilter startFilter = new QFilter("summaryyear", "=", year);
        if (orgIds.size() <= 500) {
            setOrgFilter(Boolean.TRUE);
            startFilter.and(new QFilter("orgid", "in",
                orgIds.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList())));
        } else {
            if (filterMap.containsKey("schedule")) {
                setOrgFilter(Boolean.TRUE);
                startFilter.and(new QFilter("orgid", "in",
                    orgIds.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList())));
            }
        }
        return new QFilter[] {startFilter};
    }

}
