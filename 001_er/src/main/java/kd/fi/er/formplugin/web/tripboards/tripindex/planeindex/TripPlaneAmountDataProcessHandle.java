/*
 * Builds a line chart of monthly plane order amounts over the year that ends at the "endDate"
 * parameter. handleRequest passes allData to finalDataDeal. That method groups the order strings
 * in each model's "orderNumsAndAmount" by the year and month of the summary end date, sums the
 * amount field per month, picks a yuan or ten-thousand-yuan unit, and stores a line ChartConfig
 * with a title as the data result. The axis labels and the keys of the monthly totals are built as
 * year, year suffix, zero-padded month, month suffix; they must stay in that same format or the
 * lookups return zero.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.xdb.util.ConcurrentHashSet;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.model.DateRange;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class TripPlaneAmountDataProcessHandle extends TripPlaneCostsOverViewDataProcessHandle {


    public TripPlaneAmountDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }

    public TripPlaneAmountDataProcessHandle() {
        setNeedYoY(Boolean.FALSE);
    }

    @Override
    public Boolean isNeedDB() {
        return Boolean.FALSE;
    }


    private void finalDataDeal(List<SummaryModel> summaryModels) {
        // 返回值
        Map<String, Set<String>> dataMap = summaryModels.parallelStream().filter(obj -> {
            // A model is dropped before grouping if it has no summary end date, or if its other
            // summary is not JSON with an "orderNumsAndAmount" key.
            Date time = obj.getSummaryEnd();
            if (time == null) {
                return false;
            }
            JSONObject otherSummaryJson = JSONObject.parseObject(obj.getOtherSummary());
            return otherSummaryJson != null && otherSummaryJson.containsKey("orderNumsAndAmount");
        }).collect(Collectors.groupingByConcurrent(obj -> {
            // The grouping key is "year_month" with an unpadded month, e.g. 2024_3; it is split
            // back into two integers further down.
            Date time = obj.getSummaryEnd();
            LocalDate date = TripBoardsUtil.convertDateToLocalDate(time);
            return date.getYear() + "_" + date.getMonthValue();
        }, Collector.of(ConcurrentHashSet::new, (set, obj) -> {
            // Each array element goes, as text, into one concurrent set per month. An identical
            // order string that appears in several models of the same month is therefore summed
            // only once.
            JSONObject returnJson = JSONObject.parseObject(obj.getOtherSummary());
            JSONArray jsonArray = returnJson.getJSONArray("orderNumsAndAmount");
            jsonArray.forEach(item -> {
                set.add(String.valueOf(item));
            });
        }, (set1, set2) -> {
            set1.addAll(set2);
            return set1;
        })));
        // getParam must hold a LocalDate under "endDate". The window runs from the day after the
        // same date twelve months earlier up to that date, e.g. an end of 2024-06-15 gives
        // 2023-06-16 to 2024-06-15.
        Map<String, Object> param = getParam();
        // 当前结束日期
        LocalDate localDate = (LocalDate) param.get("endDate");
        // 取近一整年数据
        List<DateRange> monthlyDateRanges = TripBoardsUtil.getMonthlyDateRanges(localDate.minusMonths(12L).plusDays(1L), localDate);
        // 重新整理数据
        List<ThreeTuple<Integer, Integer, Set<String>>> returnData = dataMap.entrySet().stream().map(entry -> {
            // Entries are rebuilt as (year, month, orders) and sorted by year, then month, so the
            // labels added next come out in time order.
            String[] yearAndMonth = entry.getKey().split("_");
            return new ThreeTuple<>(Integer.parseInt(yearAndMonth[0]), Integer.parseInt(yearAndMonth[1]), entry.getValue());
        }).sorted(Comparator.comparingInt((ThreeTuple<Integer, Integer, Set<String>> th) -> th.item1).thenComparingInt(th -> th.item2)).collect(Collectors.toList());
        // The same resource keys for the two suffixes are loaded again in the helper methods; all
        // of them must agree for labels and keys to match.
        String suffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business");
        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business");
        // 获取数据X轴和图例数据
        Set<String> legendData = new HashSet<>();
        Set<String> xAxisDataSet = new LinkedHashSet<>();
        getXAxisDataAndLegendData(returnData, xAxisDataSet, legendData);
        // When the number of data months differs from the number of window months, the labels are
        // replaced by the window's months. Months without orders then appear with zero, and data
        // months outside the window leave the axis.
        fillInXAxisData(xAxisDataSet, monthlyDateRanges);
// 计算每月数据
        Map<String, BigDecimal> monthDataMap = returnData.stream()
                .collect(Collectors.toMap(
                        tuple -> {
                            // Produces the same padded text as the labels, e.g. year 2024 and
                            // month 3 give 2024, the year suffix, 03 and the month suffix, so
                            // getOrDefault below finds the key.
                            Integer month = tuple.item2;
                            String monthStr = String.valueOf(month);
                            if (monthStr.length() == 1) {
                                monthStr = "0" + monthStr;
                            }
                            return tuple.item1 + yearSuffix + monthStr + suffix; // 使用"年月"作为key
                        },
                        tuple -> {
                            Set<String> item3 = tuple.item3;
                            // 并行计算总和
                            BigDecimal initialAmount = ConvertUtil.getOrderAmountInit();
                            return item3.parallelStream()
                                    .map(orderInfo -> {
                                        // Field 1 of each "$"-separated order string is the
                                        // amount. A string with fewer than two fields adds zero,
                                        // and a field 1 that is not numeric makes new BigDecimal
                                        // throw.
                                        String[] info = orderInfo.split("\\$");
                                        if(info.length >= 2){
                                            BigDecimal amount = new BigDecimal(info[1]);
                                            return  amount.compareTo(initialAmount)!=0?amount:BigDecimal.ZERO; // 初始金额按0计
                                        }else{
                                            return BigDecimal.ZERO;
                                        }
                                    })
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                        },
                        BigDecimal::add // 处理合并冲突：简单相加
                ));
        // Only nonzero monthly totals go to amountUnitConvert. Its boolean result decides both how
        // values are formatted and which unit the title shows.
        List<BigDecimal> amountList = new ArrayList<>(16);
        for (BigDecimal value : monthDataMap.values()) {
            if (BigDecimal.ZERO.compareTo(value) == 0) {
                continue;
            }
            amountList.add(value);
        }
        boolean isNumberFormatter = TripBoardsUtil.amountUnitConvert(amountList);
        // 返回日期处理
        List<Object> datas = xAxisDataSet.stream().map(month -> monthDataMap.getOrDefault(month, BigDecimal.ZERO))
                .map(value -> {
            // Each axis label maps to its month total, or to zero, in axis order. With the flag
            // set, a value passes through numberFormatter before digitalProcess; a null result is
            // plotted as zero.
            BigDecimal bigDecimal = isNumberFormatter ?
                    TripBoardsUtil.digitalProcess(TripBoardsUtil.numberFormatter(value, isNumberFormatter)) :
                    TripBoardsUtil.digitalProcess(value);
            if(bigDecimal == null){
                bigDecimal = BigDecimal.ZERO;
            }
            return bigDecimal;
        }).collect(Collectors.toList());
        // 返回结果处理
        JSONArray jsonArray = new JSONArray();
        // A single smooth line series, with a gradient area that runs from solid blue at the top
        // to transparent at the bottom.
        Map<String, Object> jsonObject = new HashMap<>();
        jsonObject.put("type", "line");
        jsonObject.put("data", datas);
        // 面积设置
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
        stopFirst.put("color", "#40A9FF");
        JSONObject stopSecond = new JSONObject();
        stopSecond.put("offset", "1");
        stopSecond.put("color", "rgba(64,169,255,0.00)");
        colorStops.add(stopFirst);
        colorStops.add(stopSecond);
        colorStyle.put("colorStops", colorStops);
        areaStyle.put("color", colorStyle);
        jsonObject.put("areaStyle", areaStyle);
        // 点处理
        jsonObject.put("smooth", true);
        jsonObject.put("symbol", "emptyCircle");
        jsonObject.put("symbolSize", "8");
        JSONObject itemJson = new JSONObject();
        itemJson.put("color", "#66BAFF");
        jsonObject.put("lineStyle", itemJson);
        // 点颜色
        itemJson = new JSONObject();
        itemJson.put("color", "#66BAFF");
        jsonObject.put("itemStyle", itemJson);
        jsonArray.add(jsonObject);
        //重新返回折线图
        ChartConfig barConfig = new ChartConfig();
        barConfig.setSeriesList(jsonArray);
        //x坐标
        Map<String, Object> xAxisMap = Maps.newHashMapWithExpectedSize(4);
        xAxisMap.put("type", "category");
        // The axis data is the label set itself, in its insertion order.
        xAxisMap.put("data", xAxisDataSet);
        barConfig.setxAxisMap(xAxisMap);
        //y坐标
        Map<String, Object> yAxisMap = Maps.newHashMapWithExpectedSize(4);
        yAxisMap.put("type", "value");
        yAxisMap.put("name", "");
        barConfig.setyAxisMap(yAxisMap);
        //提示
        Map<String, Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
        toolTipMap.put("show", true);
        toolTipMap.put("trigger", "axis");
        barConfig.setTooltipMap(toolTipMap);
        // 网格
        Map<String, Object> gridMap = Maps.newHashMapWithExpectedSize(8);
        gridMap.put("bottom", "15");
        gridMap.put("top", "30");
        barConfig.setGridMap(gridMap);
        //图例
        Map<String, Object> legendMap = new HashMap<>(4);
        // The legend is hidden because there is only one series.
        legendMap.put("show", false);
        barConfig.setLegendMap(legendMap);

        // The title reflects whether amounts were converted to ten-thousand units.
        Map<String, Object> chart = putAmountTitle(isNumberFormatter, barConfig);
        setDataResult(chart);
    }

    /**
     * Replaces the labels with one label per monthly range, formatted from each range's start as
     * year, year suffix, two-digit month, month suffix. When the counts already match, the
     * existing labels are kept unchanged.
     */
    private void fillInXAxisData(Set<String> xAxisDataSet, List<DateRange> monthlyDateRanges) {
        if (xAxisDataSet.size() == monthlyDateRanges.size()) {
            return;
        }
        xAxisDataSet.clear();
        String suffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business");
        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business");
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy" + yearSuffix + "MM" + suffix);
        for (DateRange date : monthlyDateRanges) {
            String monthStr = date.getStart().format(formatter);
            xAxisDataSet.add(monthStr);
        }
    }

    protected Map<String, Object> putAmountTitle(boolean isNumberFormatter, ChartConfig barConfig) {
        // Picks the ten-thousand-yuan or yuan title by the flag and adds it under "p_amount_title"
        // to the map that ChartFactory creates for a line chart.
        String title = isNumberFormatter ? ResManager.loadKDString("机票金额统计（万元）", "TripBoard_29_1", "fi-er-business") : ResManager.loadKDString("机票金额统计（元）", "TripBoard_29", "fi-er-business");
        Map<String, Object> chart = ChartFactory.createChart("LINE", barConfig);
        chart.put("p_amount_title", title);
        return chart;
    }

    /**
     * Adds one label per tuple, in the order given, and skips a tuple whose month is null.
     * Single-digit months get a leading zero, and legendData receives the year as text.
     */
    private void getXAxisDataAndLegendData(List<ThreeTuple<Integer, Integer, Set<String>>> returnData, Set<String> xAxisData, Set<String> legendData) {
        String suffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business");
        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business");
        for (ThreeTuple<Integer, Integer, Set<String>> returnDatum : returnData) {
            Integer year = returnDatum.item1;
            Integer month = returnDatum.item2;
            if (month == null) {
                continue;
            }
            String monthStr = String.valueOf(month);
            if (monthStr.length() == 1) {
                monthStr = "0" + monthStr;
            }
            xAxisData.add(year + yearSuffix + monthStr + suffix);
            legendData.add(year + "");
        }
    }


    @Override
    public Boolean getZipper() {
        return Boolean.TRUE;
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        // Only allData is charted; filterData and pageCache are not read.
        finalDataDeal(allData);
        return getDataResult();
    }


}
