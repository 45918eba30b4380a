/*
 * Builds the plane-cost overview bar charts from monthly summary rows, then runs the other plane
 * indicators. dataHandle narrows the queried rows to the selected months and splits them into dept
 * rows and all other rows. For each of the "all", "dept" and "company" views, getChartData sums
 * qualifying order amounts per org, getTopTen keeps the ten largest, and getChartConfig turns them
 * into a bar config; the three charts become the handle's data result. When there is no data, and
 * also after the chart step even if it throws, dealRestIndex is queued: it wraps the rows as
 * SummaryModel objects, links eight indicator handles and runs each in turn, caching every result.
 * The page param map is shared, and dataHandle rewrites its "beginDate" before getResult and
 * filterData read it.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.model.DateRange;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.service.OrgTreeService;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.PlaneDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * @Description 机票费用总览
 */
public class TripPlaneCostsOverViewDataProcessHandle extends PlaneDataProcessHandle implements Handle {

    private final static Log logger = LogFactory.getLog(TripPlaneCostsOverViewDataProcessHandle.class);
    /**
     * Column holding a JSON object whose orderNumsAndAmount array lists the order strings that
     * getChartData sums.
     */
    public static final String PROPS_KEY = "otherdatasummary_tag";
    public static final String SUMMARY_START = "summarystart";
    public static final String SUMMARY_END = "summaryend";
    /**
     * Key of the JSON array inside the PROPS_KEY column; each element is a '$'-separated order
     * string whose index 1 is the amount and index 5 the ticket status.
     */
    public static final String OTHER_NUMS_AND_AMOUNT = "orderNumsAndAmount";
    /**
     * Successor in the indicator chain; handleRequest forwards to it, so it must be set before
     * that call.
     */
    protected Handle next;

    /**
     * Year-on-year comparison is switched off in both constructors.
     */
    public TripPlaneCostsOverViewDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        this.setNeedYoY(Boolean.FALSE);
    }

    public TripPlaneCostsOverViewDataProcessHandle() {
        this.setNeedYoY(Boolean.FALSE);
    }

    @Override
    public String getSelectProps() {
        return "id,summaryamount,orgid,summarystart,summaryend,orgtype,otherdatasummary_tag,fullticketsummary_tag";
    }

    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        // Rows must match the period exactly: summarystart equal to beginDate and summaryend equal
        // to endDate.
        Set<Long> orgIds = (Set<Long>) filterMap.get("orgIds");
        LocalDate endDate = (LocalDate) filterMap.get("endDate");
        QFilter startFilter = new QFilter(SUMMARY_START, "=", filterMap.get("beginDate"));
        QFilter endFilter = new QFilter(SUMMARY_END, "=", endDate);
        QFilter current = startFilter.and(endFilter);
        // The org condition is built only for a non-null set of at most 1000 ids; null ids are
        // dropped, the rest are compared as strings, and setOrgFilter records that the restriction
        // was used.
        if (orgIds != null && orgIds.size() <= 1000) {
            setOrgFilter(Boolean.TRUE);
            current.and(new QFilter("orgid", "in", orgIds.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList())));
        }
        return new QFilter[]{current};
    }

    @Override
    public void dataHandle(Object data) {
        // With no query result the charts are skipped, but the other plane indicators are still
        // queued, on empty lists, through ThreadService.
        if (data == null) {
            ThreadService.execute(() -> dealRestIndex(new ArrayList<>(), new ArrayList<>()), TaskType.ER_LOG_TASK);
            return;
        }
        Map<String, Object> resultMap = (Map<String, Object>) data;
        List<DynamicObject> convertData = (List<DynamicObject>) resultMap.get("current");
        if (convertData.isEmpty()) {
            ThreadService.execute(() -> dealRestIndex(new ArrayList<>(), new ArrayList<>()), TaskType.ER_LOG_TASK);
            return;
        }
        Map<String, Object> param = this.getParam();
        // beginDate is rebuilt from originBeginDate as a LocalDate; getResult and filterData later
        // read the same map, so they see this value.
        Date date = (Date) param.get("originBeginDate");
        param.put("beginDate", TripBoardsUtil.convertDateToLocalDate(date));
        LocalDate localDate = (LocalDate) param.get("beginDate");
        LocalDate localEndDate = (LocalDate) param.get("endDate");
        // Inclusive month count: a range from the first day of a month to the last day of the
        // eleventh month after it gives 11 + 1 = 12.
        long between = ChronoUnit.MONTHS.between(localDate, localEndDate) + 1L;
        List<DynamicObject> filterData;
        List<DynamicObject> trueFilterData;
        // A twelve-month span keeps every row; any other span keeps only rows whose start and end
        // match one of the monthly ranges. The copy in trueFilterData is what the background task
        // receives.
        if (between == 12) {
            filterData = convertData;
            trueFilterData = new ArrayList<>(filterData);
        } else {
            filterData = filterData(param, convertData);
            trueFilterData = new ArrayList<>(filterData);
        }
        List<DynamicObject> finalFilterData = trueFilterData;
        try {
            // Rows are split by orgtype: 'dept' in any letter case goes to deptData, and every
            // other row, whatever its orgtype, goes to companyData.
            List<DynamicObject> deptData = filterData.stream().filter(obj -> "dept".equalsIgnoreCase(obj.getString("orgtype"))).collect(Collectors.toList());
            List<DynamicObject> companyData = new LinkedList<>(filterData);
            HashSet<DynamicObject> smallSet = new HashSet<>(deptData);
            companyData.removeIf(smallSet::contains);
            // Names are looked up for rootOrg and every descendant of it, so the dept, company and
            // "all" charts can all label their bars.
            Long rootOrgId = Long.valueOf(param.get("rootOrg").toString());
            List<Long> allOrgIds = new ArrayList<>(OrgTreeService.getAllChildIds(rootOrgId));
            if (!allOrgIds.contains(rootOrgId)) {
                allOrgIds.add(rootOrgId);
            }
            Map<Long, String> orgAndNameMap = TripBoardsUtil.getOrganizationInfo(allOrgIds);
            // All three views share one org-name map, but each is unit-scaled on its own, so one
            // chart can be in yuan while another is in ten-thousands.
            Map<String, Object> allChartData = returnChartSetting(filterData, orgAndNameMap, "all");
            Map<String, Object> deptChartData = returnChartSetting(deptData, orgAndNameMap, "dept");
            Map<String, Object> companyChartData = returnChartSetting(companyData, orgAndNameMap, "company");
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("all", allChartData);
            returnMap.put("dept", deptChartData);
            returnMap.put("company", companyChartData);
            // 赋值当前指标result
            this.setDataResult(returnMap);
        } catch (Exception ex) {
            // A failure leaves the data result unset and is only logged; the finally block still
            // queues the other indicators.
            logger.error("机票看板-机票费用总览指标报错:", ex);
        } finally {
            // Queued through ThreadService rather than run inline, with the period rows and all
            // queried rows.
            ThreadService.execute(() -> dealRestIndex(finalFilterData, convertData), TaskType.ER_LOG_TASK);
        }
    }

    private Map<String, Object> returnChartSetting(List<DynamicObject> filterData, Map<Long, String> orgAndNameMap, String type) {
        // Order matters: the unit is chosen from the raw amounts, the amounts are then scaled, and
        // only then is the bar chart created, so the numbers and the title agree.
        ChartConfig barConfig = getChartData(filterData, orgAndNameMap, type);
        Boolean isNumberFormatter = returnAmountUnit(barConfig);
        if (isNumberFormatter) {
            numberFormatData(barConfig);
        }
        Map<String, Object> allChartData = ChartFactory.createChart("BAR", barConfig);
        putTitle(allChartData, isNumberFormatter);
        return allChartData;
    }

    private void numberFormatData(ChartConfig barConfig) {
        // Each amount goes through numberFormatter with TRUE and is written back in the same
        // order, keeping amounts aligned with their category names.
        BigDecimal[] currentData = barConfig.getCurrentData();
        List<BigDecimal> amountList = Arrays.stream(currentData).map(obj -> TripBoardsUtil.numberFormatter(obj, Boolean.TRUE)).collect(Collectors.toList());
        barConfig.setCurrentData(amountList.toArray(new BigDecimal[0]));
    }

    /**
     * Stores the localized title under p_expense_overview_title, choosing the ten-thousand-yuan
     * text when the amounts were scaled.
     */
    protected void putTitle(Map<String, Object> returnMap, Boolean isNumberFormatter) {
        String title = ResManager.loadKDString("机票费用总览（元）", "TripBoard_27", "fi-er-business");
        String tenThousandTitle = ResManager.loadKDString("机票费用总览（万元）", "TripBoard_27_1", "fi-er-business");
        returnMap.put("p_expense_overview_title", isNumberFormatter ? tenThousandTitle : title);
    }

    /**
     * 根据非零金额判断是否以万为单位
     *
     * @param barConfig
     * @return
     */
    protected static Boolean returnAmountUnit(ChartConfig barConfig) {
        //初始值16
        List<BigDecimal> amountUnitSet = new ArrayList<>(16);
        // Zero amounts are compared by value, so 0.00 also counts as zero; only nonzero amounts
        // are handed to amountUnitConvert.
        BigDecimal[] amountData = barConfig.getCurrentData();
        for (BigDecimal amount : amountData) {
            if (BigDecimal.ZERO.compareTo(amount) != 0) {
                amountUnitSet.add(amount);
            }
        }
        return TripBoardsUtil.amountUnitConvert(amountUnitSet);
    }

    /**
     * 执行指标处理逻辑
     *
     * @param originFilterData
     * @param originAllData
     */
    public void dealRestIndex(List<DynamicObject> originFilterData, List<DynamicObject> originAllData) {
        // Built once and shared by all eight handles: each gets the same SummaryModel lists and
        // page cache.
        Result result = getResult(originFilterData, originAllData);
        // 机票改退
        Map<String, Object> newParam = new HashMap<>(result.param);
        // Each indicator gets its own param copy, plus its percent key, result key and cache tag,
        // through putParam; the first copy is a direct HashMap copy and the others come from
        // getNewParam.
        Map<String, Object> planeReverSalMap = putParam(newParam, "trip_plane_reversal_percent", "trip_plane_reversal_result", "OVER_TRIP_PLANE_REVERSAL");
        Handle first = new TripPlaneChangeAndRefundAnalyseDataProcessHandle(planeReverSalMap);
        // 机票金额
        Map<String, Object> planeAmountMap = putParam(getNewParam(result.param), "trip_plane_amount_percent", "trip_plane_amount_result", "OVER_TRIP_PLANE_AMOUNT");
        Handle second = new TripPlaneAmountDataProcessHandle(planeAmountMap);
        // 起飞时间
        Map<String, Object> takeOffTimeMap = putParam(getNewParam(result.param), "trip_plane_takeofftime_percent", "trip_plane_takeofftime_result", "OVER_TRIP_PLANE_TAKEOFFTIME");
        Handle third = new TripPlaneTakeOffTimeDataProcessHandle(takeOffTimeMap);
        // 平均折扣
        Map<String, Object> disCountMap = putParam(getNewParam(result.param), "trip_plane_discount_percent", "trip_plane_discount_result", "OVER_TRIP_PLANE_AVERAGE_DISCOUNT");
        Handle fourth = new TripPlaneAverageDiscountDataProcessHandle(disCountMap);
        // 平均提前预定
        Map<String, Object> bookInAdvancedMap = putParam(getNewParam(result.param), "trip_plane_bookinadvanced_percent", "trip_plane_bookinadvanced_result", "OVER_TRIP_PLANE_BOOKINADVANCED");
        Handle fifth = new TripPlaneBookInAdvanceDataProcessHandle(bookInAdvancedMap);
        // 热门航班
        Map<String, Object> popularAirMap = putParam(getNewParam(result.param), "trip_plane_popular_air_percent", "trip_plane_popularair_result", "OVER_TRIP_PLANE_POPULARAIR ");
        Handle sixth = new TripPlanePopularAirDataProcessHandle(popularAirMap);
        // 全票价占比
        Map<String, Object> fullTicketMap = putParam(getNewParam(result.param), "trip_plane_fullticket_percent", "trip_plane_fullticket_result", "OVER_TRIP_PLANE_FULLTICKET");
        Handle seventh = new TripPlaneFullTicketDataProcessHandle(fullTicketMap);
        // 部门消费排名
        Map<String, Object> deptRankMap = putParam(getNewParam(result.param), "trip_plane_deptrank_percent", "trip_plane_deptrank_result", "OVER_TRIP_PLANE_DEPTRANK");
        Handle eighth = new TripPlaneDeptRankDataProcessHandle(deptRankMap);
        // 串联所有指标
        first.setNext(second);
        second.setNext(third);
        third.setNext(fourth);
        fourth.setNext(fifth);
        fifth.setNext(sixth);
        sixth.setNext(seventh);
        seventh.setNext(eighth);

        // Each handle's handleRequest is called in turn. A handle that throws is logged and cached
        // as an empty map, so the rest still run. Each result is cached with that handle's own
        // request params.
        for (; first != null; first = first.getNext()) {
            Object executeResult;
            try {
                executeResult = first.handleRequest(result.filterData, result.allData, result.pageCache);
            } catch (Exception ex) {
                logger.error("执行指标异常:", ex);
                executeResult = new HashMap<>();
            }
            dataCachePut(executeResult, first.getRequestParam());
        }
    }

    public Result getResult(List<DynamicObject> originFilterData, List<DynamicObject> originAllData) {
        // The month span is recomputed from the same params that dataHandle updated.
        Map<String, Object> param = this.getParam();
        IPageCache pageCache = this.getPageCache();
        LocalDate localDate = (LocalDate) param.get("beginDate");
        LocalDate localEndDate = (LocalDate) param.get("endDate");
        long between = ChronoUnit.MONTHS.between(localDate, localEndDate) + 1L;
        // Each row is copied into a SummaryModel with the eight selected columns; the parallel
        // stream collected with toList keeps the rows in their original order.
        List<SummaryModel> allData = originAllData.parallelStream()
                .map(dynamicObject -> new SummaryModel(dynamicObject.getLong("id"),
                        dynamicObject.getBigDecimal("summaryamount"),
                        dynamicObject.getString("orgid"),
                        dynamicObject.getDate(SUMMARY_START),
                        dynamicObject.getDate(SUMMARY_END),
                        dynamicObject.getString("orgtype"),
                        dynamicObject.getString(PROPS_KEY),
                        dynamicObject.getString("fullticketsummary_tag")))
                .collect(Collectors.toList());
        List<SummaryModel> filterData;
        // For twelve months filterData and allData are the same list object, matching dataHandle,
        // where no narrowing took place.
        if (between == 12) {
            filterData = allData;
        } else {
            filterData = originFilterData.parallelStream()
                    .map(dynamicObject -> new SummaryModel(dynamicObject.getLong("id"),
                            dynamicObject.getBigDecimal("summaryamount"),
                            dynamicObject.getString("orgid"),
                            dynamicObject.getDate(SUMMARY_START),
                            dynamicObject.getDate(SUMMARY_END),
                            dynamicObject.getString("orgtype"),
                            dynamicObject.getString(PROPS_KEY),
                            dynamicObject.getString("fullticketsummary_tag")))
                    .collect(Collectors.toList());
        }
        return new Result(param, pageCache, filterData, allData);
    }

    /**
     * Bundle of inputs handed to every indicator handle: params, page cache, the period rows and
     * all queried rows. The fields are final, but the list and map objects are shared, not copied.
     */
    public static class Result {
        public final Map<String, Object> param;
        public final IPageCache pageCache;
        public final List<SummaryModel> filterData;
        public final List<SummaryModel> allData;

        public Result(Map<String, Object> param, IPageCache pageCache, List<SummaryModel> filterData, List<SummaryModel> allData) {
            this.param = param;
            this.pageCache = pageCache;
            this.filterData = filterData;
            this.allData = allData;
        }

    }

    /**
     * 处理返回的柱状图
     *
     * @param filterData
     * @param orgAndNameMap
     * @return
     */
    protected ChartConfig getChartData(List<DynamicObject> filterData, Map<Long, String> orgAndNameMap, String type) {
        // Groups the rows according to the view type, then builds one total and one order count
        // per group before ranking.
        Map<String, Object> param = this.getParam();
        //按类型分组,全局时取直接下级进行汇总
        Map<Long, List<DynamicObject>> groupData = returnGroupData(filterData, type, param);
        //将对应的机构的id对应数据相加,存入map
        Map<Long, Tuple<BigDecimal, Integer>> orgMap = new TreeMap<>();
        // 取出业务数据为USED和UNUSED和CHANGED的所有数据的和
        List<String> ticketStatusList = new ArrayList<>(Arrays.asList("USED", "UNUSED", "CHANGED"));
        for (Map.Entry<Long, List<DynamicObject>> entry : groupData.entrySet()) {
            Long orgId = entry.getKey();
            List<DynamicObject> group = entry.getValue();
            BigDecimal totalAmount = BigDecimal.ZERO;
            Integer orderNumCount = 0;
            // Collected into a set, so an order string repeated in several rows of the same group
            // is counted once.
            Set<String> allOrderInfoSet = new HashSet<>();
            List<String> summaryTag = group.parallelStream()
                    .map(dynamicObject -> dynamicObject.getString(PROPS_KEY)).collect(Collectors.toList());
            //订单信息
            for (String s : summaryTag) {
                // Each row's tag is parsed as a JSON object; its orderNumsAndAmount elements are
                // turned into strings before being merged.
                JSONObject jsonObject = JSONObject.parseObject(s);
                JSONArray orderArray = jsonObject.getJSONArray(OTHER_NUMS_AND_AMOUNT);
                allOrderInfoSet.addAll(orderArray.stream().map(String::valueOf).collect(Collectors.toSet()));
            }
            for (String orderInfo : allOrderInfoSet) {
                // For 'a$120.5$b$c$d$USED' the status is USED, so 120.5 is added and the count
                // goes up by one. A string with fewer than six fields gets status unknown and is
                // skipped.
                String[] info = orderInfo.split("\\$");
                int length = info.length;
                String ticketsStatus = length >= 6 ? info[5] : "unknown";
                // 当且仅当满足条件数据时才参与汇总
                if (ticketStatusList.contains(ticketsStatus)) {
                    String totalamountStr = length >= 2 ? info[1] : "0";
                    // The amount is parsed as a double and converted with BigDecimal.valueOf,
                    // which uses the double's decimal string form.
                    totalAmount = totalAmount.add(BigDecimal.valueOf(Double.parseDouble(totalamountStr)));
                    orderNumCount++;
                }
            }
            // Every group gets an entry, even with zero amount and zero orders, so it can still
            // appear as a bar.
            orgMap.put(orgId, Tuple.create(totalAmount, orderNumCount));
        }
        return getChartConfig(orgAndNameMap, getTopTen(orgMap));
    }

    /**
     * 返回分组后的数据
     *
     * @param filterData
     * @param type
     * @param param
     * @return
     */
    protected static Map<Long, List<DynamicObject>> returnGroupData(List<DynamicObject> filterData, String type, Map<String, Object> param) {
        Map<Long, List<DynamicObject>> groupData = new HashMap<>(16);
        switch (type) {
            case "all":
                // 如果是全局,需要使用直接下级进行汇总
                Long rootOrg = Long.valueOf(param.get("rootOrg").toString());
                // In the 'all' view each bar is a direct child of rootOrg, summing the rows of
                // that child's whole subtree; with no children the root itself is the only bar.
                Set<Long> nextLevelOrgIds = OrgTreeService.getDirectChildrenIds(rootOrg);
                //如果没有子节点,则使用根节点id
                if (nextLevelOrgIds.isEmpty()) {
                    nextLevelOrgIds.add(rootOrg);
                }
                //汇总
                Map<Long, List<DynamicObject>> tmpData = filterData.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("orgid")));
                for (Long nextLevelOrgId : nextLevelOrgIds) {
                    List<DynamicObject> currentIdData = new ArrayList<>(16);
                    // 获取当前部门下辖的所有子部门
                    List<Long> allChildIds = OrgTreeService.getAllChildIds(nextLevelOrgId);
                    //if 没有,添加自己
                    if (allChildIds.isEmpty()) {
                        allChildIds.add(nextLevelOrgId);
                    }
                    // 转set
                    Set<Long> idSet = new HashSet<>(allChildIds);
                    // 找到子部门对应的数据,进行汇总
                    for (Long orgId : idSet) {
                        // 如果没有包含当前orgId,直接进入下一个
                        if (!tmpData.containsKey(orgId)) {
                            continue;
                        }
                        // 获取当前orgId对应的数据
                        currentIdData.addAll(tmpData.get(orgId));
                    }
                    // Subtrees without any rows get no entry, so they never show as bars.
                    if (currentIdData.isEmpty()) {
                        continue;
                    }
                    groupData.put(nextLevelOrgId, currentIdData);
                }
                break;
            case "dept":
            case "company":
                // The dept and company views chart each org id found in the rows as its own bar,
                // with no subtree roll-up.
                groupData = filterData.stream().collect(Collectors.groupingBy(obj -> obj.getLong("orgid")));
                break;
            // Any other type yields an empty map, which leads to an empty chart.
            default:
                break;
        }
        return groupData;
    }

    /**
     * 取前十条数据
     *
     * @param orgMap
     * @return
     */
    protected static List<Map.Entry<Long, Tuple<BigDecimal, Integer>>> getTopTen(Map<Long, Tuple<BigDecimal, Integer>> orgMap) {
        // The queue orders entries by amount (item1), largest first. Polling at most ten times
        // gives, for fifteen orgs, the ten largest in descending order, and for four orgs all
        // four. Equal amounts come out in no guaranteed order.
        PriorityQueue<Map.Entry<Long, Tuple<BigDecimal, Integer>>> pq = new PriorityQueue<>((o1, o2) -> o2.getValue().item1.compareTo(o1.getValue().item1));
        orgMap.entrySet().forEach(pq::offer);
        List<Map.Entry<Long, Tuple<BigDecimal, Integer>>> finalData = new ArrayList<>();
        for (int i = 0; i < 10 && !pq.isEmpty(); i++) {
            finalData.add(pq.poll());
        }
        return finalData;

    }

    /**
     * 从选定的数据中取X轴数据和类别数据
     *
     * @param orgAndNameMap
     * @param finalData
     * @return
     */
    protected static ChartConfig getChartConfig(Map<Long, String> orgAndNameMap, List<Map.Entry<Long, Tuple<BigDecimal, Integer>>> finalData) {
        // Amounts and names are filled in the same loop, so index i of one matches index i of the
        // other; an org missing from orgAndNameMap gets a null name.
        List<BigDecimal> xData = new ArrayList<>(16);
        List<String> categoryName = new ArrayList<>(16);
        for (Map.Entry<Long, Tuple<BigDecimal, Integer>> finalDatum : finalData) {
            xData.add(finalDatum.getValue().item1);
            categoryName.add(orgAndNameMap.get(finalDatum.getKey()));
        }
        // A single function path, yAxis, then axisLabel, then formatter, is passed to
        // setFunctions.
        List<Object> funs = new ArrayList<>();
        funs.add("yAxis");
        funs.add("axisLabel");
        funs.add("formatter");
        List<List<Object>> funList = new ArrayList<>();
        funList.add(funs);
        //X轴
        ChartConfig barConfig = new ChartConfig();
        barConfig.setCurrentName(ResManager.loadKDString("月结金额", "TripBoard_4", "fi-er-business"));
        barConfig.setCurrentData(xData.toArray(new BigDecimal[0]));
        barConfig.setCategoryData(categoryName.toArray());
        barConfig.setFunctions(funList);
        //设置tooltip
        Map<String, Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
        toolTipMap.put("trigger", "axis");
        toolTipMap.put("show", true);
        barConfig.setTooltipMap(toolTipMap);
        Map<String, Object> legendMap = Maps.newHashMapWithExpectedSize(4);
        legendMap.put("right", "20");
        legendMap.put("itemWidth", 10);
        legendMap.put("itemHeight", 10);
        barConfig.setLegendMap(legendMap);
        Map<String, Object> gridMap = Maps.newHashMapWithExpectedSize(4);
        gridMap.put("bottom", "15");
        gridMap.put("right", "20");
        gridMap.put("top", "18");
        //设置绘制区域大小
        barConfig.setGridMap(gridMap);
        return barConfig;
    }

    @Override
    public String getCacheKey() {
        // The key joins the current user id and the page id, so two pages of one user keep
        // separate caches.
        return RequestContext.get().getCurrUserId() + getPageCache().getPageId() + "_TRIP_PLANE_INDEX_PLANE_SEPARATE_CACHE_KEY";
    }

    /**
     * 科目汇总表中的数据按照汇总的起始日期和截止日期进行过滤整合
     *
     * @param param
     * @param convertData
     * @return filterData
     */
    private static List<DynamicObject> filterData(Map<String, Object> param, List<DynamicObject> convertData) {
        // getMonthlyDateRanges splits the period into month ranges. A row is kept only when its
        // start and end dates both equal one range, and the kept rows come out grouped by range,
        // in range order.
        LocalDate beginDate = (LocalDate) param.get("beginDate");
        LocalDate endDate = (LocalDate) param.get("endDate");
        List<DateRange> monthlyDateRanges = TripBoardsUtil.getMonthlyDateRanges(beginDate, endDate);
        //初始值:16
        List<DynamicObject> filterData = new ArrayList<>(16);
        for (DateRange dateRange : monthlyDateRanges) {
            LocalDate start = dateRange.getStart();
            LocalDate end = dateRange.getEnd();
            filterData.addAll(convertData.parallelStream().filter(obj -> TripBoardsUtil.convertDateToLocalDate(obj.getDate(SUMMARY_START)).equals(start) &&
                    TripBoardsUtil.convertDateToLocalDate(obj.getDate(SUMMARY_END)).equals(end)).collect(Collectors.toList()));
        }
        return filterData;
    }

    @Override
    public Boolean getNeedCache() {
        // Results of this indicator are not cached.
        return Boolean.FALSE;
    }

    /**
     * 为当前指标添加下一个handle
     *
     * @param next
     */
    @Override
    public void setNext(Handle next) {
        this.next = next;
    }

    /**
     * 获取当前指标的下一个handle
     *
     * @return
     */
    @Override
    public Handle getNext() {
        return this.next;
    }

    /**
     * 执行下一个指标后,返回当前指标的数据
     *
     * @param filterData
     * @param allData
     * @param pageCache
     * @return
     */
    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        // next must be set: the successor runs first, its return value is ignored, and this
        // handle's own chart result is returned.
        next.handleRequest(filterData, allData, pageCache);
        return getDataResult();
    }

    @Override
    public Map<String, Object> getRequestParam() {
        return getParam();
    }

    @Override
    public Object handleRequest(Map<String, Object> dataMap, IPageCache pageCache) {
        // The map-based variant is not used by this handle and returns null.
        return null;
    }

}
