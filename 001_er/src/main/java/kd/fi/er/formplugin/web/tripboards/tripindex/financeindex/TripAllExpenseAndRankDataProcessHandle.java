/*
 * Builds the data for a bar chart that ranks organisations by total business-travel spend across
 * plane, hotel, train and vehicle orders, and sets each one beside the same months twelve months
 * earlier. dataFilter reads eight cached lists, one per category and period, into one map.
 * dataHandle passes that map to processData, which totals the amounts per org through dealMap and
 * keeps the top ten. dealFinalResult then turns the totals into chart configs. dealMap fills three
 * views: totals per direct child of the root org ("all"), per company id and per department id.
 * Every read goes to the local cache; isNeedDB reports that no database read is needed.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.financeindex;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.model.DateRange;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.OrgTreeService;
import kd.fi.er.formplugin.web.tripboards.tripindex.DataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * State comes from the inherited param map (beginDate, endDate, rootOrg, isReal) and the page
 * cache; results are published through setDataResult.
 */
public class TripAllExpenseAndRankDataProcessHandle extends DataProcessHandle {

    private static final Log logger = LogFactory.getLog(TripAllExpenseAndRankDataProcessHandle.class);

    /**
     * Base-class year-on-year handling is switched off because this class loads and charts the
     * prior-year data itself through the _compare keys.
     */
    public TripAllExpenseAndRankDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        this.setNeedYoY(Boolean.FALSE);
    }

    /**
     * Cache-key suffixes for the four travel categories. getAndFilterCacheData prefixes them with
     * the user id and page id, and retrieveAndProcessData rebuilds the same names to read the
     * lists back.
     */
    public static String[] KEYS = new String[]{"_TRIP_FINANCE_DATA_PLANE", "_TRIP_FINANCE_DATA_HOTEL",
            "_TRIP_FINANCE_DATA_TRAIN", "_TRIP_FINANCE_DATA_VEHICLE"};
    public static final String SUMMARY_AMOUNT_KEY = "summaryamount";
    public static final String ORG_KEY = "orgid";
    public static final String ORG_TYPE = "orgtype";

    /***
     * 数据过滤,从本地缓存获取数据并过滤
     */
    @Override
    public Object dataFilter(Object data) {
        // The incoming data argument is not used. The returned map holds one list per category and
        // period, eight entries, keyed by their full cache keys.
        Map<String, Object> cacheMap = new HashMap<>(16);
        // 获取当前年度缓存数据
        this.getCachedDataWithFilters(cacheMap);
        // 获取上一年同期缓存数据
        this.getCompareDataWithFilters(cacheMap);
        return cacheMap;
    }


    /**
     * Loads one category for one period and stores the concatenated rows under fullKey. An empty
     * suffix means the current period; a non-empty suffix moves every monthly range back twelve
     * months, so the keys address the same months of the prior year.
     */
    private void getAndFilterCacheData(Map<String, Object> resultMap, String cacheKey, String suffix) {
        // 缓存前缀
        String cachePrefix = RequestContext.get().getCurrUserId() + "";
        // 根据页面id从结果集获取相应的数据
        IPageCache pageCache = this.getPageCache();
        // Without a page cache the key stays the bare category suffix, with no user or page
        // prefix.
        if (pageCache != null){
            cacheKey = cachePrefix + pageCache.getPageId() + cacheKey;
        }
        String fullKey = cacheKey + suffix;
        List<Object> returnData = new ArrayList<>(16);
        LocalDate beginDate = (LocalDate) this.getParam().get("beginDate");
        LocalDate endDate = (LocalDate) this.getParam().get("endDate");
        // The selected range is split into monthly pieces, and each piece is looked up under its
        // own key.
        List<DateRange> monthlyDateRanges = TripBoardsUtil.getMonthlyDateRanges(beginDate, endDate);
        List<String> keys = new ArrayList<>(16);
        for (DateRange monthlyDateRange : monthlyDateRanges) {
            LocalDate start = monthlyDateRange.getStart();
            LocalDate end = monthlyDateRange.getEnd();
            // Only the comparison pass moves dates: the start goes back exactly twelve months, and
            // the end goes through shiftEnd with the same twelve.
            if (StringUtils.isNotEmpty(suffix)) {
                start = start.minusMonths(12L);
                end = shiftEnd(end, 12);
            }
            int year = start.getYear();
            int monthValue = start.getMonthValue();
            int dayOfMonth = start.getDayOfMonth();
            // Date parts are joined as plain integers without zero padding, so a lookup hits only
            // entries cached under exactly this year-month-day-year-month-day text.
            String startKey = year + "-" + monthValue + "-" + dayOfMonth;
            int endYear = end.getYear();
            int endMonthValue = end.getMonthValue();
            int endDayOfMonth = end.getDayOfMonth();
            String endKey = endYear + "-" + endMonthValue + "-" + endDayOfMonth;
            keys.add(fullKey + startKey + "-" + endKey);
        }
        // The undated key is tried last, so a list cached for the whole range is appended after
        // the monthly pieces.
        keys.add(fullKey);
        // 根据页面id从结果集获取相应的数据
        for (String key : keys) {
            Object localCacheData = CacheManager.getLocalCacheData(key,this.getPageQueryMap(this.getParam()), ArrayList.class);
            // A missing entry is skipped, so a month with nothing cached adds no rows.
            if (localCacheData == null){
                continue;
            }
            // With isReal the cached value is used as a raw row list; otherwise
            // CacheManager.typeCheckAndReturnData converts it before it is appended.
            if (this.getParam().containsKey("isReal")){
                List<LinkedHashMap> dbCacheData = (List) localCacheData;
                returnData.addAll(dbCacheData);
            }else {
                returnData.addAll(CacheManager.typeCheckAndReturnData(localCacheData,returnData));
            }
        }
        // Replaces whatever an earlier call stored under the same key.
        resultMap.put(fullKey, returnData);
        // filterData checks both cacheKey and cacheKey_compare. On the current pass the comparison
        // entry does not exist yet and is skipped. On the comparison pass the current list is
        // filtered again, which leaves it unchanged.
        if (this.getParam().containsKey("isReal")){
            this.filterData(resultMap,cacheKey);
        }
    }

    /**
     * 数据二次过滤，过滤总金额为空或为初始值的数据
     */
    protected void filterData(Map<String, Object> resultMap, String key) {
        // Runs twice: i = 0 for the key itself and i = 1 for key plus _compare. The first element
        // decides the element type, and each branch puts a new list into resultMap. That list
        // keeps encounter order, because collect on an ordered parallel stream preserves it.
        for (int i = 0; i < 2; i++) {
            String currentKey = i == 0 ? key : key + "_compare";
            Object filterData = resultMap.get(currentKey);
            if (filterData instanceof List) {
                List<?> dataList = (List<?>) filterData;
                if (dataList.isEmpty()){
                    continue;
                }
                if (dataList.get(0) instanceof SummaryModel) {
                    // Elements that are not SummaryModel are dropped, as are models whose amount
                    // is null or equals ConvertUtil.getOrderAmountInit().
                    List<SummaryModel> filteredList = dataList.parallelStream()
                            .filter(obj -> obj instanceof SummaryModel)
                            .map(obj -> (SummaryModel) obj)
                            .filter(obj -> {
                                BigDecimal totalAmount = obj.getSummaryAmount();
                                return totalAmount != null && totalAmount.compareTo( ConvertUtil.getOrderAmountInit()) != 0;
                            })
                            .collect(Collectors.toList());
                    resultMap.put(currentKey, filteredList);
                } else if (dataList.get(0) instanceof LinkedHashMap || dataList.get(0) instanceof DynamicObject) {
                    if (dataList.get(0) instanceof LinkedHashMap) {
                        List<LinkedHashMap> filteredList = dataList.parallelStream()
                                .map(obj -> (LinkedHashMap) obj)
                                .filter(obj -> {
                                    Object totalAmountObj = obj.get("totalamount");
                                    // A null or blank totalamount counts as zero before the
                                    // comparison, so such rows are dropped only when the initial
                                    // value compares equal to zero. Text that is not numeric makes
                                    // new BigDecimal throw NumberFormatException.
                                    BigDecimal totalAmount = (totalAmountObj == null || StringUtils.isEmpty(totalAmountObj.toString()))
                                            ? BigDecimal.ZERO
                                            : new BigDecimal(totalAmountObj.toString());
                                    return totalAmount.compareTo(ConvertUtil.getOrderAmountInit()) != 0;
                                })
                                .collect(Collectors.toList());
                        resultMap.put(currentKey, filteredList);
                    } else if (dataList.get(0) instanceof DynamicObject) {
                        List<DynamicObject> filteredList = dataList.parallelStream()
                                .map(obj -> (DynamicObject) obj)
                                .filter(obj -> {
                                    // Same rule as for map rows, reading totalamount through
                                    // DynamicObject.get.
                                    Object totalAmountObj = obj.get("totalamount");
                                    BigDecimal totalAmount = (totalAmountObj == null || StringUtils.isEmpty(totalAmountObj.toString()))
                                            ? BigDecimal.ZERO
                                            : new BigDecimal(totalAmountObj.toString());
                                    return totalAmount.compareTo(ConvertUtil.getOrderAmountInit()) != 0;
                                })
                                .collect(Collectors.toList());
                        resultMap.put(currentKey, filteredList);
                    }
                }
            }
        }
    }

    /**
     * Fills the current-period entries for the four categories, in KEYS order.
     */
    public void getCachedDataWithFilters(Map<String, Object> resultMap) {
        for (String key : KEYS) {
            this.getAndFilterCacheData(resultMap, key, "");
        }
    }

    /**
     * Same as above for the comparison period, using the _compare suffix.
     */
    public void getCompareDataWithFilters(Map<String, Object> resultMap) {
        for (String key : KEYS) {
            this.getAndFilterCacheData(resultMap, key, "_compare");
        }
    }

    @Override
    public void dataHandle(Object data) {
        // A null input publishes a result with no chart data. The two view flags that show the
        // empty view are set only when the page cache has an isPc key or isPc holds the text
        // false.
        if (data == null) {
            HashMap<Object, Object> returnMap = new HashMap<>();
            if (getPageCache().getAll().containsKey("isPc") || "false".equals(getPageCache().get("isPc"))) {
                returnMap.put("null_data_all_expense_view", true);
                returnMap.put("all_expense_flex_view", false);
            }
            this.setDataResult(returnMap);
            return;
        }
        // The unchecked cast relies on dataFilter having built a map from keys to lists.
        Map<String, List<Object>> resultMap = (Map) data;
        Map<String, Map<String, BigDecimal>> dataMap = processData(resultMap);
        dealFinalResult(dataMap);
    }

    /**
     * For each view (all, company, dept) it turns the ranked map into index-aligned lists of
     * names, current amounts and comparison amounts. It then picks one amount unit per view and
     * builds a BAR chart, and each view is stored under its own key in the result.
     */
    private void dealFinalResult(Map<String, Map<String, BigDecimal>> dataMap) {
        Map<String, Object> returnMap = new HashMap<>(4);
        IPageCache pageCache = getPageCache();
        if (pageCache != null) {
            // The empty-view and flex-view flags depend only on the all view: a missing or empty
            // all view shows the empty view.
            boolean shouldDisplayNullDataView = pageCache.getAll().containsKey("isPc") || "false".equals(pageCache.get("isPc"));
            if (shouldDisplayNullDataView) {
                if (dataMap.get("all") == null || dataMap.get("all").isEmpty()) {
                    returnMap.put("null_data_all_expense_view", true);
                    returnMap.put("all_expense_flex_view", false);
                } else {
                    returnMap.put("null_data_all_expense_view", false);
                    returnMap.put("all_expense_flex_view", true);
                }
            }
        }
        Map<String, List<BigDecimal>> amountMap = new HashMap<>(16);
        Map<String, ThreeTuple<List<BigDecimal>, List<BigDecimal>,List<String>>> tempMap = new HashMap<>(16);
        for (Map.Entry<String, Map<String, BigDecimal>> dataEntry : dataMap.entrySet()) {
            List<BigDecimal> allValue = new ArrayList<>(16);
            // Keys are org ids, some with the _compare suffix. Stripping the suffix and removing
            // duplicates gives each ranked org once for the name lookup.
            List<Long> orgIdList = dataEntry.getValue().keySet().stream()
                    .map(key -> Long.parseLong(key.replace("_compare", "")))
                    .distinct()
                    .collect(Collectors.toList());
            Map<Long, String> orgAndNameMap = TripBoardsUtil.getOrganizationInfo(orgIdList);
            List<String> categoryName = new ArrayList<>(16);
            List<BigDecimal> xData = new ArrayList<>(16);
            List<BigDecimal> compareXData = new ArrayList<>(16);
            organizeData(dataEntry.getValue(), orgAndNameMap, categoryName, xData, compareXData);
            String key = dataEntry.getKey();
            tempMap.put(key,new ThreeTuple<>(xData,compareXData,categoryName));
            // Comparison and current amounts go into one list that is used only to choose the
            // unit, so both periods share it.
            allValue.addAll(compareXData);
            allValue.addAll(xData);
            amountMap.put(key,allValue);
        }
        String title = ResManager.loadKDString("商旅总体费用及排名（元）", "TripBoard_12" ,"fi-er-business" );
        String tenThousandTitle = ResManager.loadKDString("商旅总体费用及排名（万元）", "TripBoard_12_1" ,"fi-er-business" );
        for (Map.Entry<String, ThreeTuple<List<BigDecimal>, List<BigDecimal>,List<String>>> entry : tempMap.entrySet()) {
            String key = entry.getKey();
            ThreeTuple<List<BigDecimal>, List<BigDecimal>, List<String>> threeTuple = entry.getValue();
            List<BigDecimal> item1 = threeTuple.item1;
            List<BigDecimal> item2 = threeTuple.item2;
            List<BigDecimal> xData = new ArrayList<>(16);
            List<BigDecimal> compareXData = new ArrayList<>(16);
            List<BigDecimal> amountList = amountMap.get(key);
            // Zero amounts are removed before TripBoardsUtil.amountUnitConvert chooses the unit,
            // so zeros never affect the choice. When it returns true, amounts go through
            // numberFormatter and the ten-thousand-yuan title is used; otherwise raw amounts and
            // the yuan title are used.
            Boolean isSingleUnit = TripBoardsUtil.amountUnitConvert(amountList.stream().filter(obj->BigDecimal.ZERO.compareTo(obj)!=0).collect(Collectors.toList()));
            populateData(xData, item1, isSingleUnit);
            populateData(compareXData, item2, isSingleUnit);
            // A view with no org names is published as an empty JSON object instead of a chart.
            if (threeTuple.item3.isEmpty()){
                returnMap.put(key,new JSONObject());
                continue;
            }
            ChartConfig barConfig = getChartConfig(xData,compareXData,threeTuple.item3);
            Map<String, Object> chart = ChartFactory.createChart("BAR",barConfig);
            // The title is chosen by the same flag that decided the formatting, so the label
            // always matches the numbers.
            chart.put("all_rank_title",isSingleUnit ? tenThousandTitle : title);
            returnMap.put(key,chart);
        }
        this.setDataResult(returnMap);
    }

    /**
     * Copies sourceList into targetList, formatting each amount with
     * TripBoardsUtil.numberFormatter(item, true) when format is set. Order is kept, so amounts
     * stay aligned with the category names.
     */
    private void populateData(List<BigDecimal> targetList, List<BigDecimal> sourceList, boolean format) {
        if (format) {
            sourceList.forEach(item -> targetList.add(TripBoardsUtil.numberFormatter(item, true)));
        } else {
            targetList.addAll(sourceList);
        }
    }

    /**
     * Builds a two-series bar config. The current series is named after beginDate's year and the
     * comparison series after the year twelve months earlier, each with the localized year suffix.
     * For example, a beginDate in year Y gives series Y and Y-1. The legend lists the same two
     * names in that order. The single functions entry is the path yAxis, axisLabel, formatter.
     */
    private ChartConfig getChartConfig(List<BigDecimal> xData,List<BigDecimal> compareXData,List<String> categoryName) {
        List<Object> funs = new ArrayList<>();
        funs.add("yAxis");
        funs.add("axisLabel");
        funs.add("formatter");
        List<List<Object>> funList = new ArrayList<>();
        funList.add(funs);
        LocalDate beginDate = (LocalDate) this.getParam().get("beginDate");
        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9" ,"fi-er-business" );
        List<String> years = new ArrayList<>(8);
        years.add(beginDate.getYear() + yearSuffix);
        years.add(beginDate.minusMonths(12L).getYear() + yearSuffix);
        ChartConfig barConfig = new ChartConfig();
        barConfig.setCurrentName(beginDate.getYear()+yearSuffix);
        barConfig.setCurrentData(xData.toArray(new BigDecimal[0]));
        barConfig.setNeedComparison(true);
        barConfig.setComparisonName(beginDate.minusMonths(12L).getYear() +yearSuffix);
        barConfig.setComparisonData(compareXData.toArray(new BigDecimal[0]));
        barConfig.setCategoryData(categoryName.toArray());
        barConfig.setFunctions(funList);
        Map<String, Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
        toolTipMap.put("trigger","axis");
        toolTipMap.put("show",true);
        barConfig.setTooltipMap(toolTipMap);
        Map<String, Object> legendMap = Maps.newHashMapWithExpectedSize(4);
        legendMap.put("right","10");
        legendMap.put("itemWidth",10);
        legendMap.put("itemHeight",10);
        legendMap.put("data",years);
        barConfig.setLegendMap(legendMap);
        Map<String, Object> gridMap = Maps.newHashMapWithExpectedSize(4);
        gridMap.put("bottom","5");
        gridMap.put("top","18");
        barConfig.setGridMap(gridMap);
        return barConfig;
    }


    /**
     * Orders entries by amount, largest first; the comparator returns the sign of o2 minus o1.
     * List.sort is stable, so equal amounts keep the map's iteration order, which is ascending id
     * for the TreeMap behind the all view. Example: {1=100, 2=300, 3=300} gives [2=300, 3=300,
     * 1=100].
     */
    private List<Map.Entry<Long, BigDecimal>> sortMap(Map<Long, BigDecimal> orgAndTotalAmountMap) {
        List<Map.Entry<Long, BigDecimal>> list = new ArrayList<>(orgAndTotalAmountMap.entrySet());
        list.sort(new Comparator<Map.Entry<Long, BigDecimal>>() {
            @Override
            public int compare(Map.Entry<Long, BigDecimal> o1, Map.Entry<Long, BigDecimal> o2) {
                BigDecimal subtract = o2.getValue().subtract(o1.getValue());
                if (subtract.compareTo(BigDecimal.ZERO) > 0) {
                    return 1;
                } else if (subtract.compareTo(BigDecimal.ZERO) < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        return list;
    }


    /**
     * 处理请求的数据组装
     * @param orgAndTotalAmountMap 组织金额map
     * @param list 航空、酒店、火车机票、用车数据
     */
    @SafeVarargs
    private final Map<String,Map<Long,BigDecimal>> dealMap(Map<Long, BigDecimal> orgAndTotalAmountMap, List<Object>... list) {
        // Returns the keys all, company and dept. all is the caller's orgAndTotalAmountMap, filled
        // with totals per direct child of rootOrg; company and dept hold totals per id. Each
        // category list is handled by the type of its first element: raw map rows, DynamicObject
        // rows or ready SummaryModel rows. Without rootOrg nothing is computed and an empty map
        // comes back.
        Map<String, Object> param = this.getParam();
        Object rootOrg = param.get("rootOrg");
        if (rootOrg == null) {
            return Collections.emptyMap();
        }
        Iterator<List<Object>> iterator = Arrays.stream(list).collect(Collectors.toList()).iterator();
        while (iterator.hasNext()) {
            List<Object> next = iterator.next();
            if (next.isEmpty()) {
                iterator.remove();
            }
        }
        if (list.length == 0) {
            return Collections.emptyMap();
        }
        // When the root has no direct children, the root itself becomes the only bucket, so all
        // can still get one entry.
        Set<Long> directChildrenIds = OrgTreeService.getDirectChildrenIds(Long.parseLong(rootOrg.toString()));
        if (directChildrenIds.isEmpty()){
            directChildrenIds.add(Long.parseLong(rootOrg.toString()));
        }
        // tempMap collects per-child totals, and companyMap and deptMap collect per-id totals.
        // They are concurrent maps because the category lists run in parallel and all write
        // through merge.
        Map<Long, BigDecimal> tempMap = new ConcurrentHashMap<>();
        Map<Long, BigDecimal> companyMap = new ConcurrentHashMap<>();
        Map<Long, BigDecimal> deptMap = new ConcurrentHashMap<>();

        // Category lists are processed in parallel; an empty list contributes nothing.
        Arrays.stream(list).filter(Objects::nonNull).parallel().forEach(dynamicObjects -> {
            if (dynamicObjects.isEmpty()){
                return;
            }
            Object firstElement = dynamicObjects.get(0);
            if (firstElement instanceof LinkedHashMap || firstElement instanceof DynamicObject) {
                if (firstElement instanceof LinkedHashMap) {
                    List<LinkedHashMap> summaryRows = dynamicObjects.parallelStream()
                            .map(obj -> (LinkedHashMap) obj)
                            .collect(Collectors.toList());
                    // 创建一个线程安全的集合来持有结果
                    Queue<SummaryModel> models = new ConcurrentLinkedQueue<>();
                    // 使用 ConcurrentHashMap 来缓存线程间共享的数据
                    Map<Long, SummaryModel> companyModelCache = new ConcurrentHashMap<>();
                    Map<Long, SummaryModel> deptModelCache = new ConcurrentHashMap<>();
                    // 使用 ConcurrentHashMap 来确保线程安全的并发集合
                    Set<Long> hasAddIds = Collections.newSetFromMap(new ConcurrentHashMap<>());

                    // Each row adds its totalamount to one company model and one department model,
                    // each created with amount zero on first use. An id that is missing, or is
                    // neither Long nor Integer, becomes 0, so such rows pool under id 0.
                    summaryRows.parallelStream().forEach(summaryRow -> {
                        // 获取 SummaryModel 对象
                        long companyId = getLongFromObject(summaryRow.get("expcommitcomnum"));
                        // computeIfAbsent on the concurrent cache makes all threads share one
                        // model per id.
                        SummaryModel companySummaryModel = companyModelCache.computeIfAbsent(companyId, id -> {
                            SummaryModel model = new SummaryModel();
                            model.setOrgType("company");
                            model.setOrgId(String.valueOf(id));
                            model.setSummaryAmount(BigDecimal.ZERO);
                            return model;
                        });

                        long deptId = getLongFromObject(summaryRow.get("expcommitdepnum"));
                        SummaryModel deptSummaryModel = deptModelCache.computeIfAbsent(deptId, id -> {
                            SummaryModel model = new SummaryModel();
                            model.setOrgType("dept");
                            model.setOrgId(String.valueOf(id));
                            model.setSummaryAmount(BigDecimal.ZERO);
                            return model;
                        });

                        // 获取订单金额
                        BigDecimal totalamount = getBigDecimalFromObject(summaryRow.get("totalamount"));

                        // 将订单金额累加到缓存的模型上
                        synchronized (companySummaryModel) {
                            // The synchronized blocks make the read-add-write on a shared model's
                            // amount atomic; without them, concurrent rows for the same org could
                            // lose additions.
                            companySummaryModel.setSummaryAmount(companySummaryModel.getSummaryAmount().add(totalamount));
                        }
                        synchronized (deptSummaryModel) {
                            deptSummaryModel.setSummaryAmount(deptSummaryModel.getSummaryAmount().add(totalamount));
                        }

                        // 确保元素不会被重复添加到队列中
                        if (hasAddIds.add(deptId)) {
                            // hasAddIds lets each model enter the queue at most once, however many
                            // rows add to it, so the later grouping does not count one org's total
                            // twice.
                            models.offer(deptSummaryModel);
                        }
                        if (hasAddIds.add(companyId)) {
                            models.offer(companySummaryModel);
                        }
                    });
                    // Grouping the finished models by org id feeds setSummaryData, which rolls
                    // them up to direct children and fills companyMap and deptMap.
                    Map<Long, List<SummaryModel>> orgAndDataMap = models.parallelStream()
                            .collect(Collectors.groupingBy(obj -> Long.parseLong(obj.getOrgId())));
                    setSummaryData(directChildrenIds, orgAndDataMap, companyMap, deptMap, tempMap, Long.parseLong(rootOrg.toString()));
                }
                // Rows are grouped once by company id and once by department id, so
                // putNextLevelData can find rows through any org id in a child's subtree.
                if (firstElement instanceof DynamicObject) {
                    List<DynamicObject> dynamicObjectList = dynamicObjects.stream()
                            .map(obj -> (DynamicObject) obj)
                            .collect(Collectors.toList());
                    Map<Long, List<DynamicObject>> expCommitCompanyMap = dynamicObjectList.parallelStream()
                            .collect(Collectors.groupingBy(obj -> obj.getLong("expcommitcomnum")));

                    Map<Long, List<DynamicObject>> expCommitDeptMap = dynamicObjectList.parallelStream()
                            .collect(Collectors.groupingBy(obj -> obj.getLong("expcommitdepnum")));

                    Map<Long, List<DynamicObject>> mergedMap = new ConcurrentHashMap<>(expCommitCompanyMap.size() + expCommitDeptMap.size());

                    Stream.of(expCommitCompanyMap, expCommitDeptMap)
                            .forEach(map -> map.forEach((key, value) -> {
                                // When an id occurs in both groupings, its two row lists are
                                // combined under that one key.
                                List<DynamicObject> mergedValues = mergedMap.merge(key, value, (existingList, newList) -> {
                                    if (existingList.isEmpty()) {
                                        return new ArrayList<>(newList);
                                    } else {
                                        existingList.addAll(newList);
                                        return existingList;
                                    }
                                });
                            }));
                    // The merged map is keyed by both company and dept ids. A row whose company
                    // or dept lies in a direct child's subtree adds its amount to that child.
                    putNextLevelData(directChildrenIds, mergedMap, tempMap);

                    // Per-company and per-department totals are summed row by row here, without
                    // the initial-value check that putNextLevelData applies. Ids that are neither
                    // Long nor Integer count as 0.
                    for (DynamicObject dynamicObject : dynamicObjectList) {
                        Object company = dynamicObject.get("expcommitcomnum");
                        long companyId = 0L;
                        long deptId = 0L;
                        if (company instanceof Long) {
                            companyId = (Long) company;
                        } else if (company instanceof Integer) {
                            companyId = Long.parseLong(company.toString());
                        }
                        Object dept = dynamicObject.get("expcommitdepnum");
                        if (dept instanceof Long) {
                            deptId = (Long) dept;
                        } else if (dept instanceof Integer) {
                            deptId = Long.parseLong(dept.toString());
                        }
                        BigDecimal totalAmount = getBigDecimalFromObject(dynamicObject.get("totalamount"));
                        // 更新公司和部门的总金额，使用merge方法以避免并发问题
                        companyMap.merge(companyId, totalAmount, BigDecimal::add);
                        deptMap.merge(deptId, totalAmount, BigDecimal::add);
                    }
                }
            } else if (firstElement instanceof SummaryModel) {
                // SummaryModel rows already carry org id, org type and amount, so they only need
                // grouping before setSummaryData.
                Map<Long, List<SummaryModel>> orgAndDataMap = dynamicObjects.parallelStream()
                        .map(obj -> (SummaryModel) obj)
                        .collect(Collectors.groupingBy(obj -> Long.parseLong(obj.getOrgId())));
                setSummaryData(directChildrenIds, orgAndDataMap, companyMap, deptMap, tempMap, Long.parseLong(rootOrg.toString()));
            }
        });

        // 合并条目并计算金额
        tempMap.forEach((key, value) -> {
            // Per-child totals are added into the caller's map. For processData that map is a
            // TreeMap, so the all view is ordered by org id.
            BigDecimal decimal = orgAndTotalAmountMap.merge(key, value, BigDecimal::add);
        });
        // The view names all, company and dept are the keys that processData and dealFinalResult
        // iterate over.
        Map<String,Map<Long,BigDecimal>> resultMap = new HashMap<>(8);
        resultMap.put("all",orgAndTotalAmountMap);
        resultMap.put("company",companyMap);
        resultMap.put("dept",deptMap);
        return resultMap;
    }

    // 辅助方法，用于从Object中获取Long类型的值
    private long getLongFromObject(Object obj) {
        // Null, and any type other than Long or Integer (a String, for example), gives 0.
        if (obj instanceof Long) {
            return (Long) obj;
        } else if (obj instanceof Integer) {
            return ((Integer) obj).longValue();
        } else {
            return 0L;
        }
    }

    // 辅助方法，用于从Object中获取BigDecimal类型的值
    private BigDecimal getBigDecimalFromObject(Object obj) {
        // Null or blank gives zero. Other text is parsed by new BigDecimal, which throws
        // NumberFormatException when the text is not numeric.
        if (obj == null || StringUtils.isEmpty(obj.toString())) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(obj.toString());
    }


    /**
     * For each direct child, sums the amounts of every model whose org id lies in that child's
     * subtree and merges the sum into tempMap. Afterwards every model is added to companyMap or
     * deptMap according to its org type.
     */
    private static void setSummaryData( Set<Long> directChildrenIds, Map<Long, List<SummaryModel>> orgAndDataMap, Map<Long, BigDecimal> companyMap, Map<Long, BigDecimal> deptMap, Map<Long, BigDecimal> tempMap,Long rootOrg) {
        for (Long directChildrenId : directChildrenIds) {
            List<SummaryModel> currentIdData = new ArrayList<>();
            Set<Long> idSet = getNextOrgAllOrg(directChildrenId);
            for (Long orgId : idSet) {
                List<SummaryModel> models = orgAndDataMap.get(orgId);
                if (models != null) {
                    currentIdData.addAll(models);
                }
            }
            // A child with no matching models gets no entry. A child whose models all hold zero
            // still gets an entry of zero, because the sum starts from zero.
            if (currentIdData.isEmpty()) {
                continue;
            }
            // 累加一层部门的总金额
            tempMap.merge(directChildrenId, currentIdData.stream()
                    .map(SummaryModel::getSummaryAmount)
                    .collect(Collectors.toList())
                    .stream()
                    .reduce(BigDecimal.ZERO, BigDecimal::add), BigDecimal::add);
        }
        // 为每个根组织ID并行处理数据
        orgAndDataMap.entrySet().parallelStream().forEach(entry -> {
            // Empty groups are skipped, and each remaining model is routed by
            // setCompanyAndOrgData.
            List<SummaryModel> rootSummaryModels = entry.getValue();
            if (rootSummaryModels == null || rootSummaryModels.isEmpty()) {
                return;
            }
            // 并行处理每个SummaryModel
            rootSummaryModels.parallelStream().forEach(summaryModel ->
                    setCompanyAndOrgData(companyMap, deptMap, summaryModel)
            );
        });
    }


    /**
     * Models whose org type is neither company nor dept are ignored. merge on the
     * ConcurrentHashMaps that dealMap passes keeps parallel additions for one id from overwriting
     * each other.
     */
    private static void setCompanyAndOrgData(Map<Long, BigDecimal> companyMap, Map<Long, BigDecimal> deptMap, SummaryModel summaryModel) {
        // 处理每个SummaryModel，根据其类型更新companyMap或deptMap
        long orgId = Long.parseLong(summaryModel.getOrgId());
        BigDecimal totalAmount = summaryModel.getSummaryAmount();
        String orgType = summaryModel.getOrgType();

        // 使用merge方法更新Map，确保线程安全
        if ("company".equals(orgType)) {
            companyMap.merge(orgId, totalAmount, BigDecimal::add);
        } else if ("dept".equals(orgType)) {
            deptMap.merge(orgId, totalAmount, BigDecimal::add);
        }
    }

    /**
     * Amounts that are null or equal to the order-amount initial value are skipped. The rest are
     * summed as BigDecimal under the direct child whose subtree holds the org; a row whose company
     * and department both lie in that subtree counts once.
     */
    private static void putNextLevelData(Set<Long> directChildrenIds, Map<Long, List<DynamicObject>> expCommitCompanyMap, Map<Long, BigDecimal> tempMap) {
        for (Long nextLevelOrgId : directChildrenIds) {
            Set<Long> idSet = getNextOrgAllOrg(nextLevelOrgId);
            Set<DynamicObject> data = new HashSet<>();
            for (Long orgId : idSet) {
                if (!expCommitCompanyMap.containsKey(orgId)) {
                    continue;
                }
                data.addAll(expCommitCompanyMap.get(orgId));
            }
            if (data.isEmpty()) {
                continue;
            }
            BigDecimal totalamount = data.parallelStream()
                    .filter(obj -> (obj.get("totalamount") != null && obj.getBigDecimal("totalamount").compareTo(ConvertUtil.getOrderAmountInit()) != 0))
                    .map(obj -> new BigDecimal(obj.get("totalamount").toString()))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // merge adds onto any total an earlier category list already stored for the same
            // child, so the four categories build up one figure per child.
            tempMap.merge(nextLevelOrgId, totalamount, BigDecimal::add);
        }
    }

    /**
     * Returns the ids from OrgTreeService.getAllChildIds as a set, or only the given id when that
     * list is empty. The given id is in the result only in that case or when the service's list
     * contains it.
     */
    private static Set<Long> getNextOrgAllOrg(Long nextLevelOrgId) {
        // 获取所有的子组织ID
        List<Long> allChildIds = OrgTreeService.getAllChildIds(nextLevelOrgId);
        // 没有子组织时使用当前组织ID
        if (allChildIds.isEmpty()){
            allChildIds.add(nextLevelOrgId);
        }
        return new HashSet<>(allChildIds);
    }

    /**
     * Totals both periods through retrieveAndProcessData, ranks each view and keeps the top ten,
     * then pairs each ranked org with its current and comparison amounts. With rootOrg set, both
     * periods produce all, company and dept, so compareMap.get(key) finds a map for every view.
     */
    public Map<String,Map<String, BigDecimal>> processData(Map<String, List<Object>> resultMap) {
        String cachePrefix = RequestContext.get().getCurrUserId() + "";
        Map<String, Map<Long, BigDecimal>> currentMap = new HashMap<>(8);
        Map<String, Map<Long, BigDecimal>> compareMap = new HashMap<>(8);
        retrieveAndProcessData(resultMap, cachePrefix, currentMap, compareMap);
        Map<String, List<Map.Entry<Long, BigDecimal>>> sortedMap = new HashMap<>(16);
        for (Map.Entry<String, Map<Long, BigDecimal>> entry : currentMap.entrySet()) {
            String key = entry.getKey();
            // Ranking uses the current totals, or the comparison totals only when the current view
            // is empty. An org that was large only in the prior year therefore appears only in
            // that case.
            List<Map.Entry<Long, BigDecimal>> sortedEntries = getTopSortedEntries(entry.getValue(), compareMap.get(key), 10);
            sortedMap.put(key, sortedEntries);
        }
        Map<String, Map<String, BigDecimal>> finalMap = new HashMap<>(8);
        for (Map.Entry<String, List<Map.Entry<Long, BigDecimal>>> sortedEntry : sortedMap.entrySet()) {
            String key = sortedEntry.getKey();
            finalMap.put(key, buildDataMap(currentMap.get(key), compareMap.get(key), sortedEntry.getValue()));
        }
        return finalMap;
    }

    /**
     * 从结果集中取出当前和对比期间的航空、酒店、火车、用车数据，并按组织汇总金额。
     *
     * @param resultMap     包含数据的映射，键为缓存键，值为对应数据的列表
     * @param cachePrefix   缓存前缀，用于定位数据在结果映射中的位置
     * @param currentMap    输出参数，用于存储当前日期范围的组织金额映射
     * @param compareMap    输出参数，用于存储比较日期范围的组织金额映射
     */
    private void retrieveAndProcessData(Map<String, List<Object>> resultMap, String cachePrefix, Map<String, Map<Long, BigDecimal>> currentMap, Map<String, Map<Long, BigDecimal>> compareMap) {
        // Without a page cache the page id part is empty, leaving just the user id before each
        // category name.
        IPageCache pageCache = this.getPageCache();
        String pageId = "";
        if (pageCache != null){
            pageId = pageCache.getPageId();
        }
        // Key names follow getAndFilterCacheData's user-id-plus-page-id pattern; a missing list is
        // replaced by an empty one.
        List<Object> planeList = resultMap.getOrDefault(cachePrefix + pageId + "_TRIP_FINANCE_DATA_PLANE", new ArrayList<>());
        List<Object> hotelList = resultMap.getOrDefault(cachePrefix + pageId + "_TRIP_FINANCE_DATA_HOTEL", new ArrayList<>());
        List<Object> trainList = resultMap.getOrDefault(cachePrefix + pageId + "_TRIP_FINANCE_DATA_TRAIN", new ArrayList<>());
        List<Object> vehicleList = resultMap.getOrDefault(cachePrefix + pageId + "_TRIP_FINANCE_DATA_VEHICLE", new ArrayList<>());
        List<Object> comparePlaneList = resultMap.getOrDefault(cachePrefix + pageId + "_TRIP_FINANCE_DATA_PLANE" + "_compare", new ArrayList<>());
        List<Object> compareHotelList = resultMap.getOrDefault(cachePrefix + pageId + "_TRIP_FINANCE_DATA_HOTEL" + "_compare", new ArrayList<>());
        List<Object> compareTrainList = resultMap.getOrDefault(cachePrefix + pageId + "_TRIP_FINANCE_DATA_TRAIN" + "_compare", new ArrayList<>());
        List<Object> compareVehicleList = resultMap.getOrDefault(cachePrefix + pageId + "_TRIP_FINANCE_DATA_VEHICLE" + "_compare", new ArrayList<>());

        // Each period gets its own TreeMap for the all view, so its totals come back sorted by org
        // id before ranking.
        Map<Long, BigDecimal> orgAndTotalAmountMap = new TreeMap<>();
        Map<Long, BigDecimal> compareOrgAndTotalAmountMap = new TreeMap<>();

        currentMap.putAll(dealMap(orgAndTotalAmountMap, planeList, hotelList, trainList, vehicleList));
        // The category order differs from the current call. That does not change the totals,
        // because each list is summed on its own and merged by addition.
        compareMap.putAll(dealMap(compareOrgAndTotalAmountMap, comparePlaneList, compareHotelList, compareVehicleList, compareTrainList));
    }

    /**
     * 对组织金额映射进行排序，并选取排名前N位的组织。
     *
     * @param orgAndTotalAmountMap      原始组织金额映射
     * @param compareOrgAndTotalAmountMap 对比组织金额映射
     * @param n                          选取的前N位数量
     * @return                           排序后的前N位组织列表
     */
    private List<Map.Entry<Long, BigDecimal>> getTopSortedEntries(Map<Long, BigDecimal> orgAndTotalAmountMap, Map<Long, BigDecimal> compareOrgAndTotalAmountMap, int n) {
        // 根据原始金额映射是否为空，选择排序依据
        List<Map.Entry<Long, BigDecimal>> entries = sortMap(!orgAndTotalAmountMap.isEmpty() ? orgAndTotalAmountMap : compareOrgAndTotalAmountMap);

        // 选取前N位
        return entries.stream().limit(n).collect(Collectors.toList());
    }


    /**
     * 根据给定的原始数据和排序后的金额信息构造汇总后的数据映射。
     *
     * @param orgAndTotalAmountMap        原始数据中每个业务组织对应的总金额映射
     * @param compareOrgAndTotalAmountMap 用于比较的组织金额映射
     * @param sortedEntries               排序后的前N（例如前10位）组织ID和对应的金额
     * @return                            汇总结果映射，键为组织ID或带有特定后缀的组织ID，值为对应的总金额
     */
    private Map<String, BigDecimal> buildDataMap(Map<Long, BigDecimal> orgAndTotalAmountMap, Map<Long, BigDecimal> compareOrgAndTotalAmountMap, List<Map.Entry<Long, BigDecimal>> sortedEntries) {
        // The LinkedHashMap keeps rank order, with each org's current amount directly followed by
        // its comparison amount; an org absent in a period gets zero. Example: ranked [101=500,
        // 102=300] with comparison {101=400} gives 101=500, 101_compare=400, 102=300,
        // 102_compare=0.
        Map<String, BigDecimal> dataMap = new LinkedHashMap<>(16);

        // 用于存储前N名（例如前10名）
        for (Map.Entry<Long, BigDecimal> entry : sortedEntries) {
            Long orgId = entry.getKey();
            // 将原始金额存入 dataMap
            dataMap.put(orgId.toString(), orgAndTotalAmountMap.getOrDefault(orgId, BigDecimal.ZERO));
            // 将对比金额存入 dataMap
            dataMap.put(orgId + "_compare", compareOrgAndTotalAmountMap.getOrDefault(orgId, BigDecimal.ZERO));
        }
        return dataMap;
    }


    /**
     * 组织数据至不同的数据列表中。
     * <p>
     * 此方法负责遍历传入的数据映射，根据组织ID和组织信息，将数据分别归入当前日期范围和对比日期范围的数据列表中。
     * 当键以"_compare"结尾时，认为是对比日期范围的数据，其余的归为当前日期范围的数据。
     *
     * @param dataMap            数据映射，键为组织ID，值为金额。键如果以"_compare"结尾，表示对比日期范围的数据。
     * @param orgAndNameMap      组织ID与组织名称的映射关系，用于根据组织ID查询组织名称。
     * @param categoryName       组织名称列表，用于收集数据归属的组织名称。
     * @param xData              当前日期范围内的金额列表，用于收集不带"_compare"后缀的金额。
     * @param compareXData       对比日期范围内的金额列表，用于收集带"_compare"后缀的金额。
     */
    public void organizeData(Map<String, BigDecimal> dataMap, Map<Long, String> orgAndNameMap, List<String> categoryName, List<BigDecimal> xData, List<BigDecimal> compareXData) {
        // 初始化计数器
        int cycle = 0;
        // Walks the map in iteration order, which from buildDataMap is rank order, so names,
        // current amounts and comparison amounts stay index-aligned.
        for (Map.Entry<String, BigDecimal> entry : dataMap.entrySet()) {
            // The counter counts only current-period entries, so the loop stops once more than ten
            // orgs have been taken; the top-ten input from processData never reaches that.
            if (cycle > 10) {
                break;
            }
            String key = entry.getKey();
            BigDecimal amount = entry.getValue();
            // Null amounts become zero, so each org keeps one value in each list.
            if (amount == null) {
                amount = BigDecimal.ZERO;
            }
            // 提取组织ID
            Long orgId = Long.parseLong(key.replace("_compare", ""));
            // 将金额分别归入xData或compareXData
            if (key.endsWith("_compare")) {
                compareXData.add(amount);
            } else {
                // An org with no entry in orgAndNameMap adds null to the names, which keeps the
                // lists the same length.
                xData.add(amount);
                // 收集组织名称
                categoryName.add(orgAndNameMap.get(orgId));
                cycle++;
            }
        }
    }

    /**
     * Returns false because dataFilter gets everything from the local cache.
     */
    @Override
    public Boolean isNeedDB() {
        return Boolean.FALSE;
    }
}
