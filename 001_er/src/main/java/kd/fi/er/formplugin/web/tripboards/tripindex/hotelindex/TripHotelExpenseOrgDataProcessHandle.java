/*
 * Builds the organization hotel-cost chart and then runs the other hotel indicators. getChartData
 * groups summary rows by organization and collects the unique $-separated entries from each row's
 * "orderNumsAndAmount" JSON array. It sums field 1 and counts the entries per organization.
 * dealRestIndex converts rows once through getResult and fills one shared data map. It then chains
 * the trend, popular city, duplicate order and popular hotel handlers and runs them in that order,
 * caching each result under that handler's request parameters. The constructor turns
 * year-over-year comparison off.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.hotelindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.tripindex.planeindex.TripPlaneCostsOverViewDataProcessHandle;

/**
 * 酒店组织费用分析
 */
public class TripHotelExpenseOrgDataProcessHandle extends TripPlaneCostsOverViewDataProcessHandle {

    private static final Log      logger = LogFactory.getLog(TripHotelExpenseOrgDataProcessHandle.class);

    public TripHotelExpenseOrgDataProcessHandle(final Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }

    @Override
    public void dataHandle(Object data) {
        super.dataHandle(data);
    }

    /**
     * 构建图表基础框架
     *
     * @param filterData 过滤后的数据
     * @param orgAndNameMap 组织ID和名称映射
     * @param type 分组类型
     * @return 图表配置
     */
    @Override
    protected ChartConfig getChartData(final List<DynamicObject> filterData,
                                       final Map<Long, String> orgAndNameMap, final String type) {
        // 按组织分组
        final Map<Long, List<DynamicObject>> groupData = this.returnGroupData(filterData, type, getParam());

        // A TreeMap keeps organizations in ascending id order before the map is passed to
        // getTopTen.
        final Map<Long, Tuple<BigDecimal, Integer>> orgMap = new TreeMap<>();

        for (Map.Entry<Long, List<DynamicObject>> entry : groupData.entrySet()) {
            Long orgId = entry.getKey();
            List<DynamicObject> group = entry.getValue();
            BigDecimal totalAmount = BigDecimal.ZERO;
            Integer orderNumCount = 0;

            // A set per organization means an identical entry string found in several summary rows
            // of that organization is counted and summed only once.
            Set<String> allOrderInfoSet = new HashSet<>();

            List<String> summaryTag = group.parallelStream().map(dynamicObject -> dynamicObject.getString("otherdatasummary_tag")).collect(Collectors.toList());
            for (String s: summaryTag) {
                JSONObject jsonObject = JSONObject.parseObject(s);
                JSONArray orderArray = jsonObject.getJSONArray("orderNumsAndAmount");
                allOrderInfoSet.addAll(orderArray.stream().map(String::valueOf).collect(Collectors.toSet()));
            }

            for (String orderInfo : allOrderInfoSet) {
                String[] info = orderInfo.split("\\$");
                final int length = info.length;
                // An entry without an amount field counts as one order with amount 0. For example,
                // entries "a$120.5" and "b$80" give 200.5 and a count of 2.
                String totalamountStr = length >= 2?info[1]:"0";
                totalAmount = totalAmount.add(BigDecimal.valueOf(Double.parseDouble(totalamountStr)));
                orderNumCount ++;
            }

            orgMap.put(orgId, Tuple.create(totalAmount,orderNumCount));
        }

        final ChartConfig chartConfig = getChartConfig(orgAndNameMap, getTopTen(orgMap));
        chartConfig.setCurrentName("");
        return chartConfig;
    }



    /**
     * 添加标题
     *
     * @param returnMap 返回结果
     * @param isNumberFormatter 是否以万元显示
     */
    @Override
    protected void putTitle(final Map<String, Object> returnMap,
                            final Boolean isNumberFormatter) {
        final String title = ResManager.loadKDString("酒店费用组织分析（元）",
                "TripBoard_36", "fi-er-business", new Object[0]);

        final String tenThousandTitle = ResManager.loadKDString("酒店费用组织分析（万元）",
                "TripBoard_36_1", "fi-er-business", new Object[0]);

        // When isNumberFormatter is true the ten-thousand-yuan title is used, otherwise the yuan
        // title.
        returnMap.put("h_expense_org_title",
                isNumberFormatter.booleanValue() ? tenThousandTitle : title);
    }

    @Override
    public String getFormId() {
        return "er_hotel_summary";
    }

    @Override
    public String getSelectProps() {
        // otherdatasummary_tag must stay in this list because getChartData parses it.
        return "id,orgid,otherdatasummary_tag,summaryend,summarystart,orgtype";
    }

    @Override
    public void dealRestIndex(final List<DynamicObject> originFilterData, final List<DynamicObject> originAllData) {
        final Result result = getResult(originFilterData, originAllData);
        //1.费用趋势分析
        final Map<String, Object> trendParam = new HashMap<>(result.param);
        // The trend handler gets a plain copy of result.param, while the other three get
        // getNewParam copies. Each handler's map is given its own percent key, result key and name
        // through putParam.
        final Map<String, Object> trendMap = putParam(trendParam, "trip_hotel_trend_analyse_percent",
                "trip_hotel_trend_analyse_result", "OVER_TRIP_HOTEL_TREND_ANALYSE");
        final Handle first = new TripHotelExpenseTrendDataProcessHandle(trendMap);

        //2.热门城市排行
        final Map<String, Object> popularCityMap = putParam(getNewParam(result.param), "trip_hotel_popular_city_percent",
                "trip_hotel_popular_city_result", "OVER_TRIP_HOTEL_POPULAR_CITY_RANK");
        final Handle second = new TripHotelPopularCityRankDataProcessHandle(popularCityMap);

        //3.重复酒店申请单审核
        final Map<String, Object> duplicateOrderMap = putParam(getNewParam(result.param), "trip_hotel_duplicate_order_percent",
                "trip_hotel_duplicate_order_result", "OVER_TRIP_HOTEL_DUPLICATE_ORDER");
        final Handle third = new TripHotelDuplicateOrderDataProcessHandle(duplicateOrderMap);

        //4.热门酒店排行
        final Map<String, Object> popularHotelMap = putParam(getNewParam(result.param), "trip_hotel_popular_hotel_percent",
                "trip_hotel_popular_hotel_result", "OVER_TRIP_HOTEL_POPULAR_HOTEL_RANK");
        final Handle fourth = new TripHotelPopularHotelRankDataProcessHandle(popularHotelMap);


        Handle currentHandle;
        Handle next;
        Object executeResult;
        // One map is shared by all four handlers. It holds the summary-tag sets read by the
        // popular city and duplicate order handlers and the converted rows read by the trend
        // handler.
        final Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("filterSummaryTag",getSummaryTag(result.filterData));
        dataMap.put("allSummaryTag",getSummaryTag(result.allData));
        dataMap.put("filterData", result.filterData);
        dataMap.put("allData", result.allData);

        // 执行责任链
        // 定义处理顺序：费用趋势->热门城市->重复酒店->热门酒店
        first.setNext(second);
        second.setNext(third);
        third.setNext(fourth);

        // This loop, not the handlers, moves along getNext, so every linked handler runs even
        // after an earlier one fails. It stops when getNext returns null.
        currentHandle = first;
        while (currentHandle != null) {
            try {
                executeResult = currentHandle.handleRequest(dataMap, result.pageCache);
            } catch (final Exception ex) {
                // A failed handler still gets an empty map cached under its request parameters.
                logger.error("执行指标异常:", ex);
                executeResult = new HashMap<String, Object>();
            }

            dataCachePut(executeResult, currentHandle.getRequestParam());
            next = currentHandle;
            currentHandle = next.getNext();
        }
    }

    @Override
    public Result getResult(List<DynamicObject> originFilterData, List<DynamicObject> originAllData) {
        final Map<String, Object> param = getParam();
        final IPageCache pageCache = getPageCache();
        // 预处理，合并日期计算
        final LocalDate localDate = (LocalDate) param.get("beginDate");
        final LocalDate localEndDate = (LocalDate) param.get("endDate");
        // Adding 1 makes the month count inclusive. A begin date on the first of a month and an
        // end date on the last day eleven months later gives 11 + 1 = 12.
        long between = ChronoUnit.MONTHS.between(localDate, localEndDate) + 1;

        List<SummaryModel> allData = convertSummaryModel(originAllData);
        List<SummaryModel> filterData;
        // For a twelve-month range the filtered rows are the same list as the converted full rows,
        // and originFilterData is not converted.
        if (between == 12) {
            filterData = allData;
        }else {
            filterData = convertSummaryModel(originFilterData);
        }
        return new Result(param, pageCache, filterData, allData);
    }
}
