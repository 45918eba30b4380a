/*
 * Builds the plane-ticket refund and change analysis panel: headline loss, count and rate figures
 * plus two monthly line charts of refund and change order counts. handleRequest calls
 * finalDataDeal, which fills the figures from the filtered summaries through dealData and builds
 * both charts from the full summary list through dealChartData. It nests them under
 * p_refund_line_text, p_refund_line_chart and p_change_line_chart. Every step splits order strings
 * on '$', with field 6 holding the type code: T orders feed refund figures, G orders change
 * figures, and O orders form the base of both rates. Until a request runs, the result is the
 * static map of "-" placeholders.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * <h1>差旅看板-退改签分析（机票）</h1>
 *
 */
public class TripPlaneChangeAndRefundAnalyseDataProcessHandle extends TripPlaneCostsOverViewDataProcessHandle implements Handle {

    /**
     * 默认值
     */
    static Map<String, Object> DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE = new HashMap<String, Object>(16);

    static {
        // Placeholder values shown before any data is processed; both constructors install this
        // shared map as the initial result.
        DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE.put("p_refund_loss", "-");
        DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE.put("p_refund_rate", "-");
        DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE.put("p_refund_num", "-");
        DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE.put("p_changes_loss", "-");
        DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE.put("p_changes_rate", "-");
        DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE.put("p_changes_num", "-");
    }

    public TripPlaneChangeAndRefundAnalyseDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        this.setNeedYoY(Boolean.FALSE);
        this.setDataResult(DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE);
    }

    public TripPlaneChangeAndRefundAnalyseDataProcessHandle() {
        this.setNeedYoY(Boolean.FALSE);
        this.setDataResult(DEFAULT_MAP_PLANE_REFUND_AND_CHANGE_ANALYSE);
    }

    @Override
    public Boolean isNeedDB() {
        return Boolean.FALSE;
    }

    private static final String JSON_REFUND_KEY = "refundanlyse";
    private static final String JSON_CHANGE_KEY = "changeanlyse";


    /**
     * The headline figures use the filtered list while the charts use the full list, so a filter
     * changes the figures but not the monthly trend.
     */
    private void finalDataDeal(List<SummaryModel> fillterData, List<SummaryModel> summaryModels) {
        Map<String, Object> returnMap = new HashMap<>(16);
        // 速览指标,计算格式化后放入resultMap
        Map<String, Object> resultMap = new HashMap<>(16);
        dealData(fillterData, resultMap);
        returnMap.put("p_refund_line_text", resultMap);
        // 两个折线图
        Map<String, Object> refundAnlyseChartMap = dealChartData(summaryModels, JSON_REFUND_KEY);
        Map<String, Object> changeAnlyseChartMap = dealChartData(summaryModels, JSON_CHANGE_KEY);

        returnMap.put("p_refund_line_chart", refundAnlyseChartMap);
        returnMap.put("p_change_line_chart", changeAnlyseChartMap);
        this.setDataResult(returnMap);
    }

    /**
     * 处理折线图数据（退票或改签）
     *
     * @param convertData 汇总数据
     * @param jsonKey     退票或改签分析的标识
     */
    private Map<String, Object> dealChartData(List<SummaryModel> convertData, String jsonKey) {
        // 1.预装数据
        Map<String, Set<String>> dataMap = convertData.parallelStream()
                .map(obj -> {
                    // Each summary with an orderNumsAndAmount array becomes an entry keyed by the
                    // year, an underscore and the unpadded month of its summary end date.
                    // Summaries without otherSummary or without that key return null and are
                    // dropped by the filter.
                    String otherSummary = obj.getOtherSummary();
                    if (otherSummary == null) {
                        return null;
                    }
                    JSONObject jsonObject = JSONObject.parseObject(otherSummary);
                    if (jsonObject != null && jsonObject.containsKey("orderNumsAndAmount")) {
                        JSONArray keyObject = jsonObject.getJSONArray("orderNumsAndAmount");
                        Set<String> dataSet = new HashSet<>();
                        if (keyObject != null) {
                            dataSet.addAll(
                                    keyObject
                                            .stream()
                                            .map(String::valueOf)
                                            .collect(Collectors.toSet()));
                        }
                        Date time = obj.getSummaryEnd();
                        LocalDate date = TripBoardsUtil.convertDateToLocalDate(time);
                        String key = date.getYear() + "_" + date.getMonthValue();
                        return new AbstractMap.SimpleEntry<>(key, dataSet);
                    } else {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toConcurrentMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (existingSet, newSet) -> {
                            // Summaries falling in the same month are merged by set union, so an
                            // order string repeated across them is counted once for that month.
                            existingSet.addAll(newSet);
                            return existingSet;
                        },
                        ConcurrentHashMap::new
                ));

        // 将key拆分为年和月(使用三元组临时转换),并按年月排序
        List<ThreeTuple<Integer, Integer, Set<String>>> returnData = dataMap.entrySet().stream()
                .map(entry -> {
                    // Year and month are parsed back to integers so sorting is numeric; compared
                    // as text, month 10 would sort before month 9.
                    String[] yearAndMonth = entry.getKey().split("_");
                    return new ThreeTuple<>(Integer.parseInt(yearAndMonth[0]), Integer.parseInt(yearAndMonth[1]), entry.getValue());
                })
                .sorted(Comparator.<ThreeTuple<Integer, Integer, Set<String>>>comparingInt(th -> (int) th.item1)
                        .thenComparingInt(th -> (int) th.item2))
                .collect(Collectors.toList());

        String suffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business", new Object[0]);
        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business");
        // The LinkedHashSet keeps the sorted month order for the x axis, each label being the
        // year, the localized year suffix, the month and the localized month suffix.
        Set<String> xAxisDataSet = new LinkedHashSet<>(16);
        xAxisDataSet.addAll(
                returnData.stream()
                        .map(obj -> obj.item1 + yearSuffix + obj.item2 + suffix)
                        .collect(Collectors.toList())
        );
        // 2.然后统计,组装数据
        Map<String, Integer> monthDataMap = returnData.stream().collect(Collectors.toMap(
                tuple -> tuple.item1 + yearSuffix + tuple.item2 + suffix,
                tuple -> {
                    Set<String> item3 = tuple.item3;
                    int totalOrderNum = 0;
                    String type = "";
                    // Refund charts count type T and change charts count type G; any other key
                    // leaves the type as an empty string.
                    switch (jsonKey) {
                        case JSON_REFUND_KEY:
                            type = "T";
                            break;
                        case JSON_CHANGE_KEY:
                            type = "G";
                            break;
                        default:
                            break;
                    }
                    // 按照订单类型统计
                    for (String orderInfo : item3) {
                        String[] info = orderInfo.split("\\$");
                        int length = info.length;
                        // Strings with fewer than seven fields are treated as type unknown and
                        // never counted.
                        String orderType = length >= 7 ? info[6] : "unknown";
                        if (type.equals(orderType)) {
                            totalOrderNum++;
                        }
                    }
                    return totalOrderNum;
                },
                Integer::sum
        ));

        // Counts are read in x-axis order with 0 as fallback, so the series lines up with the
        // month labels.
        List<Object> orderNumData = xAxisDataSet.stream()
                .map(month -> monthDataMap.getOrDefault(month, 0))
                .collect(Collectors.toList());
        // 组装折线数据
        JSONArray jsonArray = new JSONArray();
        Map<String, Object> jsonObject = new HashMap<>();
        jsonObject.put("type", "line");
        jsonObject.put("data", orderNumData);
        jsonObject.put("smooth", true);
        jsonObject.put("symbol", "emptyCircle");
        jsonObject.put("symbolSize", "8");
        // 单独设置区域样式
        JSONObject areaStyle = new JSONObject();
        JSONObject colorStyle = new JSONObject();
        colorStyle.put("type", "linear");
        colorStyle.put("x", "0");
        colorStyle.put("y", "0");
        colorStyle.put("x2", "0");
        colorStyle.put("y2", "1");
        JSONArray colorStops = new JSONArray();
        JSONObject stopFirst = new JSONObject();
        stopFirst.put("offset", "0");
        stopFirst.put("color", "#29C392");
        JSONObject stopSecond = new JSONObject();
        stopSecond.put("offset", "1");
        stopSecond.put("color", "rgba(41,195,146,0.00)");
        colorStops.add(stopFirst);
        colorStops.add(stopSecond);
        colorStyle.put("colorStops", colorStops);
        areaStyle.put("color", colorStyle);
        jsonObject.put("areaStyle", areaStyle);
        // 直接用lineStyle控制线条颜色
        JSONObject itemJson = new JSONObject();
        itemJson.put("color", "#3FEEBF");
        jsonObject.put("lineStyle", itemJson);
        // 控制点的颜色
        itemJson = new JSONObject();
        itemJson.put("color", "#3FEEBF");
        jsonObject.put("itemStyle", itemJson);

        jsonArray.add(jsonObject);
        ChartConfig barConfig = new ChartConfig();
        barConfig.setSeriesList(jsonArray);
        Map<String, Object> legendMap = new HashMap<>(4);
        // 隐藏图例
        legendMap.put("show", false);
        barConfig.setLegendMap(legendMap);
        // y轴
        Map<String, Object> yAxisMap = Maps.newHashMapWithExpectedSize(4);
        yAxisMap.put("type", "value");
        yAxisMap.put("name", ResManager.loadKDString("订单数", "TripBoard_1", "fi-er-business"));
        Map<String, Object> axisLabelMap = new HashMap<>(4);
        // 自动显示全部
        axisLabelMap.put("interval", "auto");
        yAxisMap.put("axisLabel", axisLabelMap);
        barConfig.setyAxisMap(yAxisMap);
        // x轴
        Map<String, Object> xAxisMap = Maps.newHashMapWithExpectedSize(4);
        xAxisMap.put("type", "category");
        xAxisMap.put("data", xAxisDataSet);
        barConfig.setxAxisMap(xAxisMap);
        // 滑过显示数据
        Map<String, Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
        toolTipMap.put("show", true);
        toolTipMap.put("trigger", "axis");
        barConfig.setTooltipMap(toolTipMap);
        // 全局布局
        Map<String, Object> gridMap = Maps.newHashMapWithExpectedSize(4);
        gridMap.put("bottom", "15");
        gridMap.put("top", "30");
        barConfig.setGridMap(gridMap);
        return ChartFactory.createChart("LINE", barConfig);
    }

    /**
     * Order strings are gathered as in the chart, distinct across all filtered summaries, then
     * turned into one OrderLoss each and summed per type.
     */
    private void dealData(List<SummaryModel> fillterData, Map<String, Object> resultMap) {
        int totalOriginOrderNum = 0;
        int totalRefundOrderNum = 0;
        int totalChangedOrderNum = 0;
        BigDecimal changeTotalLoss = BigDecimal.ZERO;
        BigDecimal refundTotalLoss = BigDecimal.ZERO;
        Set<String> summaryTag = fillterData.parallelStream().map(SummaryModel::getOtherSummary).collect(Collectors.toSet());
        Set<String> allOrderInfoSet = summaryTag.stream()
                .map(JSON::parseObject)
                .filter(jsonObject -> jsonObject != null && jsonObject.containsKey("orderNumsAndAmount"))
                .flatMap(jsonObject -> jsonObject.getJSONArray("orderNumsAndAmount").stream())
                .map(String::valueOf)
                .collect(Collectors.toSet());
        Map<String, OrderLoss> lossMap = allOrderInfoSet.stream()
                .map(orderInfo -> {
                    String[] info = orderInfo.split("\\$");

                    int length = info.length;
                    String orderType = length >= 7 ? info[6] : "unknown";

                    // A refund contributes field 4 as its loss and a change contributes field 3.
                    // An O order adds only to the count, and anything else becomes an unknown
                    // entry with count 0. Amount text goes straight into new BigDecimal, so a
                    // non-numeric or empty field throws NumberFormatException.
                    if ("T".equals(orderType)) {
                        String refundAmountStr = info[4];
                        return new OrderLoss(orderType, "0", refundAmountStr, 1);
                    } else if ("G".equals(orderType)) {
                        String changedAmountStr = info[3];
                        return new OrderLoss(orderType, changedAmountStr, "0", 1);
                    } else if ("O".equals(orderType)) {
                        return new OrderLoss(orderType, "0", "0", 1);
                    } else {
                        return new OrderLoss("unknown", "0", "0", 0);
                    }
                })
                .collect(Collectors.groupingBy(OrderLoss::getOrderType,
                        Collectors.reducing(new OrderLoss("unknown", "0", "0", 0), OrderLoss::add)));

        // A type with no orders falls back to a zero entry, so the counts and losses below are 0
        // rather than missing.
        OrderLoss originLoss = lossMap.getOrDefault("O", new OrderLoss("O", "0", "0", 0));
        OrderLoss changedLoss = lossMap.getOrDefault("G", new OrderLoss("G", "0", "0", 0));
        OrderLoss refundLoss = lossMap.getOrDefault("T", new OrderLoss("T", "0", "0", 0));

        totalOriginOrderNum = originLoss.getOrderNum();
        changeTotalLoss = changedLoss.getChangeAmount();
        totalChangedOrderNum = changedLoss.getOrderNum();
        refundTotalLoss = refundLoss.getRefundAmount();
        totalRefundOrderNum = refundLoss.getOrderNum();
        // Loss amounts pass through TripBoardsUtil.numberFormatter and digitalProcess for display.
        // The titles are chosen from the raw totals by the inherited getNewAmountTitle, which is
        // given both a yuan and a ten-thousand-yuan label.
        BigDecimal changedFormatter = TripBoardsUtil.digitalProcess(TripBoardsUtil.numberFormatter(changeTotalLoss));
        BigDecimal refundFormatter = TripBoardsUtil.digitalProcess(TripBoardsUtil.numberFormatter(refundTotalLoss));
        // 默认为元,将new_amountTitle设置
        resultMap.put("p_refund_loss_title", getNewAmountTitle(Double.parseDouble(String.valueOf(refundTotalLoss == null ? 0 : refundTotalLoss)), ResManager.loadKDString("退票损失（元）", "TripBoard_2", "fi-er-business"),
                ResManager.loadKDString("退票损失（万元）", "TripBoard_2_1", "fi-er-business")));
        resultMap.put("p_changes_loss_title", getNewAmountTitle(Double.parseDouble(String.valueOf(changeTotalLoss == null ? 0 : changeTotalLoss)), ResManager.loadKDString("改签损失（元）", "TripBoard_3", "fi-er-business"),
                ResManager.loadKDString("改签损失（万元）", "TripBoard_3_1", "fi-er-business")));
        resultMap.put("p_changes_loss", changedFormatter == null ? BigDecimal.ZERO : changedFormatter);
        resultMap.put("p_refund_loss", refundFormatter == null ? BigDecimal.ZERO : refundFormatter);
        resultMap.put("p_refund_num", totalRefundOrderNum);
        resultMap.put("p_changes_num", totalChangedOrderNum);

        // Rates are percentages of the O count: divided at four decimals, multiplied by 100, then
        // set to two decimals, both HALF_UP. Three refunds over 40 orders gives 0.0750, then 7.50;
        // a zero O count yields 0.
        resultMap.put("p_refund_rate", totalOriginOrderNum == 0 ? 0 :
                new BigDecimal(totalRefundOrderNum).
                        divide(new BigDecimal(totalOriginOrderNum), 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100))
                        .setScale(2, RoundingMode.HALF_UP));
        resultMap.put("p_changes_rate", totalOriginOrderNum == 0 ? 0 :
                new BigDecimal(totalChangedOrderNum).
                        divide(new BigDecimal(totalOriginOrderNum), 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100))
                        .setScale(2, RoundingMode.HALF_UP));
    }

    // 订单存储类
    private static class OrderLoss {

        /**
         * Immutable per-type tally holding amounts as BigDecimal, with orderNum counting the
         * orders summed into it.
         */
        private final String orderType;
        private final BigDecimal changeAmount;
        private final BigDecimal refundAmount;
        private final int orderNum;

        public OrderLoss(String orderType, String changedAmountStr, String refundAmountStr, int orderNum) {
            this.orderType = orderType;
            this.changeAmount = new BigDecimal(changedAmountStr);
            this.refundAmount = new BigDecimal(refundAmountStr);
            this.orderNum = orderNum;
        }

        public String getOrderType() {
            return orderType;
        }

        public BigDecimal getChangeAmount() {
            return changeAmount;
        }

        public BigDecimal getRefundAmount() {
            return refundAmount;
        }

        public int getOrderNum() {
            return orderNum;
        }

        /**
         * Returns a new tally rather than changing either operand; amounts pass through toString
         * into the constructor, which keeps their exact value.
         */
        public OrderLoss add(OrderLoss other) {
            return new OrderLoss(
                    other.orderType,
                    this.changeAmount.add(other.changeAmount).toString(),
                    this.refundAmount.add(other.refundAmount).toString(),
                    Integer.sum(this.orderNum, other.getOrderNum())
            );
        }
    }

    @Override
    public Object handleRequest(List<SummaryModel> fillterData, List<SummaryModel> allData, IPageCache pageCache) {
        finalDataDeal(fillterData, allData);
        return this.getDataResult();
    }

    /**
     * The map-based entry point returns null; only the list-based handleRequest produces this
     * panel.
     */
    @Override
    public Object handleRequest(Map<String, Object> dataMap, IPageCache pageCache) {
        return null;
    }

    @Override
    public Boolean getZipper() {
        return Boolean.TRUE;
    }
}
