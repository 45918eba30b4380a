/*
 * Builds a line chart of the average plane ticket discount per month. handleRequest hands allData
 * to finalDataDeal. For each model, that method reads the "orderNumsAndAmount" order strings, sums
 * field 8 and counts the orders whose status field is USED, UNUSED or CHANGED. It merges those
 * sums and counts per year-month label, divides to get a two-decimal average, and orders the
 * labels by numeric year and then month before storing a line ChartConfig as the data result. Only
 * months that have at least one model appear on the axis, and a month with no qualifying orders
 * plots zero.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class TripPlaneAverageDiscountDataProcessHandle extends TripPlaneCostsOverViewDataProcessHandle {


    public TripPlaneAverageDiscountDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }

    public TripPlaneAverageDiscountDataProcessHandle() {
        setNeedYoY(Boolean.FALSE);
    }

    @Override
    public Boolean isNeedDB() {
        return Boolean.FALSE;
    }

    private void finalDataDeal(List<SummaryModel> summaryModels) {
        // Holds the final (average, count) for each month. Being a ConcurrentHashMap it keeps no
        // order, so the axis is sorted again further down.
        Map<String, Tuple<BigDecimal, Integer>> dataMap = new ConcurrentHashMap<>(16);
        String suffix = ResManager.loadKDString("月", "AccumulateControlServiceImpl_0", "fi-er-business");
        String yearSuffix = ResManager.loadKDString("年", "TripBoard_9", "fi-er-business");
        // Only orders whose field 5 is one of these statuses enter the average.
        List<String> ticketStatus = Arrays.asList("USED", "UNUSED","CHANGED");
        Map<String, Tuple<BigDecimal, Integer>> discountByMonth = summaryModels.parallelStream().filter(obj -> obj.getSummaryEnd() != null && obj.getOtherSummary() != null && JSONObject.parseObject(obj.getOtherSummary()).containsKey("orderNumsAndAmount")).map(obj -> {
            Date time = obj.getSummaryEnd();
            LocalDate date = TripBoardsUtil.convertDateToLocalDate(time);
            // Labels are year, year suffix, unpadded month, month suffix, e.g. 2024, the year
            // suffix, 3 and the month suffix; the comparator below parses them back into numbers.
            String key = date.getYear() + yearSuffix + date.getMonthValue() + suffix;
            JSONObject jsonObject = JSONObject.parseObject(obj.getOtherSummary());
            // Duplicate order strings are removed within one model only. The same string in two
            // models of one month is counted twice when the results are merged.
            Set<String> orderInfo = new HashSet<>(jsonObject.getJSONArray("orderNumsAndAmount").stream().map(String::valueOf).collect(Collectors.toSet()));
            BigDecimal totalDiscount = BigDecimal.ZERO;
            int orderCount = 0;
            for (String info : orderInfo) {
                String[] split = info.split("\\$");
                // An order needs at least nine "$"-separated fields. Field 8 is the discount, and
                // a value that is not numeric makes new BigDecimal throw.
                if(!TripBoardsUtil.isIndexValid(split, 8)){
                    continue;
                }
                if(split.length < 9){
                    continue;
                }
                if(!ticketStatus.contains(split[5])){
                    continue;
                }
                orderCount++;
                BigDecimal value = new BigDecimal(split[8]);
                totalDiscount = totalDiscount.add(value);
            }
            return new AbstractMap.SimpleEntry<>(key, Tuple.create(totalDiscount, orderCount));
        }).collect(Collectors.toConcurrentMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> {
            // Models in the same month are combined by adding their discount sums and their order
            // counts.
            BigDecimal newTotalDiscount = v1.item1.add(v2.item1);
            int newOrderCount = v1.item2 + v2.item2;
            return Tuple.create(newTotalDiscount, newOrderCount);
        }, ConcurrentHashMap::new));
        // 排序整理数据
        Map<String, Tuple<BigDecimal, Integer>> sortedDataMap = discountByMonth.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
        // The key sort above compares strings character by character, so month 10 of a year sorts
        // before month 2. The numeric sort of the axis below puts them in calendar order.
        for (Map.Entry<String, Tuple<BigDecimal, Integer>> next : sortedDataMap.entrySet()) {
            String key = next.getKey();
            Tuple<BigDecimal, Integer> value = next.getValue();
            BigDecimal averageDiscount = BigDecimal.ZERO;
            // The average is the sum over the count at 2 decimals, rounded HALF_UP, e.g. a sum of
            // 2.35 over 3 orders gives 0.78. A month with a count of zero keeps an average of 0.
            if(value.item2 != 0){
                averageDiscount = value.item1.divide(new BigDecimal(value.item2),2,RoundingMode.HALF_UP);
            }
            dataMap.put(key,Tuple.create(averageDiscount,value.item2));
        }
        Set<String> xAxisDataSet = new LinkedHashSet<>(dataMap.keySet());
        xAxisDataSet = xAxisDataSet.stream().sorted((o1, o2) -> {
            // Removes the month suffix and turns the year suffix into "-", so a label for 2024 and
            // 10 becomes "2024-10". Within the same year it compares months as integers; otherwise
            // it compares years.
            String o1Replace = o1.replace(suffix, "").replace(yearSuffix, "-");
            String o2Replace = o2.replace(suffix, "").replace(yearSuffix, "-");
            String[] split = o1Replace.split("-");
            String[] split1 = o2Replace.split("-");
            String o1_year = split[0];
            String o1_month = split[1];
            String o2_year = split1[0];
            String o2_month = split1[1];
            // 如果年份一样则比较月
            if(o1_year.equals(o2_year) && Integer.parseInt(o1_month)>Integer.parseInt(o2_month)){
                return 1;
            }else if(o1_year.equals(o2_year) && Integer.parseInt(o1_month)<Integer.parseInt(o2_month)){
                return -1;
            }else {
                // 先比较年
                return Integer.compare(Integer.parseInt(o1_year),Integer.parseInt(o2_year));
            }
        }).collect(Collectors.toCollection(LinkedHashSet::new));
        Iterator<String> iterator = xAxisDataSet.iterator();
        List<BigDecimal> value = new ArrayList<>(16);
        while (iterator.hasNext()) {
            String month = iterator.next();
            // Values follow the order of the sorted labels. Every label came from dataMap's keys,
            // so get always finds an entry.
            value.add(dataMap.get(month).item1);
        }
        JSONArray seriesJsonArray = new JSONArray();
        // One smooth line series, with an orange gradient area that fades to white and with orange
        // lines and points.
        JSONObject seriesJson = new JSONObject();
        seriesJson.put("data", value);
        seriesJson.put("type", "line");
        seriesJson.put("smooth", true);
        seriesJson.put("symbol", "emptyCircle");
        seriesJson.put("symbolSize", "8");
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
        stopFirst.put("color", "#FF991C");
        JSONObject stopSecond = new JSONObject();
        stopSecond.put("offset", "1");
        stopSecond.put("color", "#fff");
        colorStops.add(stopFirst);
        colorStops.add(stopSecond);
        colorStyle.put("colorStops", colorStops);
        areaStyle.put("color", colorStyle);
        seriesJson.put("areaStyle", areaStyle);
        // 线色颜色
        JSONObject itemJson = new JSONObject();
        itemJson.put("color", "#FF991C");
        seriesJson.put("lineStyle", itemJson);
        // 点颜色
        itemJson = new JSONObject();
        itemJson.put("color", "#FF991C");
        seriesJson.put("itemStyle", itemJson);
        seriesJsonArray.add(seriesJson);
        // 重新返回折线图
        ChartConfig lineConfig = new ChartConfig();
        lineConfig.setSeriesList(seriesJsonArray);
        //x坐标
        Map<String, Object> xAxisMap = Maps.newHashMapWithExpectedSize(4);
        xAxisMap.put("type", "category");
        xAxisMap.put("data", xAxisDataSet);
        lineConfig.setxAxisMap(xAxisMap);
        //y坐标
        Map<String, Object> yAxisMap = Maps.newHashMapWithExpectedSize(4);
        yAxisMap.put("type", "value");
        yAxisMap.put("name", "");
        lineConfig.setyAxisMap(yAxisMap);
        //提示
        Map<String, Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
        toolTipMap.put("show", true);
        toolTipMap.put("trigger", "axis");
        lineConfig.setTooltipMap(toolTipMap);
        // 网格
        Map<String, Object> gridMap = Maps.newHashMapWithExpectedSize(8);
        gridMap.put("bottom", "15");
        gridMap.put("top", "30");
        lineConfig.setGridMap(gridMap);
        // 返回结果处理
        setDataResult(ChartFactory.createChart("LINE", lineConfig));
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        // Only allData is charted; filterData and pageCache are not read.
        finalDataDeal(allData);
        return getDataResult();
    }

    @Override
    public Boolean getZipper() {
        return Boolean.TRUE;
    }
}
