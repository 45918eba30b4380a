/*
 * Computes the plane-ticket booking lead-time panel: an average number of days booked in advance
 * and a bar chart of order counts per lead-time range. handleRequest passes the filtered summaries
 * to finalDataDeal. That method parses each summary's JSON, splits every order string on '$', and
 * gathers days and per-range counts in concurrent holders fed by a parallel stream. It then builds
 * the chart through the inherited createChart and stores the result with setDataResult, which
 * handleRequest returns. Year-over-year comparison is switched off in both constructors.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.AtomicDouble;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * <h1>差旅看板-下单提前时长（机票）</h1>
 *
 */
public class TripPlaneBookInAdvanceDataProcessHandle extends TripPlaneTakeOffTimeDataProcessHandle {

    public TripPlaneBookInAdvanceDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        this.setNeedYoY(Boolean.FALSE);
    }

    public TripPlaneBookInAdvanceDataProcessHandle() {
        this.setNeedYoY(Boolean.FALSE);

    }

    /**
     * Distinct otherSummary strings and then distinct order strings are collected, so an order
     * string appearing in several summaries counts once. The concurrent map and atomic holders are
     * needed because the per-order work runs in a parallel forEach.
     */
    private void finalDataDeal(List<SummaryModel> fillterData) {
        Map<String, Integer> timePeriodAndOrderNumCount = new ConcurrentHashMap<>(16);
        AtomicDouble totalDays = new AtomicDouble(0.0);
        AtomicInteger orderNumCount = new AtomicInteger();
        Map<Integer, String> dayAndTimePeriodMap = new ConcurrentHashMap<>(16);
        Set<String> summaryTag = fillterData.parallelStream().map(SummaryModel::getOtherSummary).collect(Collectors.toSet());
        Set<String> allOrderSummaryTag = summaryTag.parallelStream()
                .map(JSON::parseObject)
                .filter(jsonObject -> jsonObject != null && jsonObject.containsKey("orderNumsAndAmount"))
                .flatMap(jsonObject -> jsonObject.getJSONArray("orderNumsAndAmount").stream())
                .map(String::valueOf).collect(Collectors.toSet());
        List<String> ticketStatus = Arrays.asList(new String[]{"USED", "UNUSED", "CHANGED"});
        allOrderSummaryTag.parallelStream().forEach(obj -> {
            String[] split = obj.split("\\$");
            if (!TripBoardsUtil.isIndexValid(split, 11)) {
                return;
            }
            // Only orders whose field 5 is USED, UNUSED or CHANGED are counted; any other status
            // is skipped before its days are read.
            if (!ticketStatus.contains(split[5])) {
                return;
            }
            String days = split[9];
            // Field 9 holds the lead days; an empty value counts as 0 and a negative value is
            // clamped to 0 before being added to the total.
            double dataInt = Double.parseDouble(StringUtils.isEmpty(days) ? "0" : days);
            totalDays.getAndAdd(Math.max(dataInt, 0));
            String timePeriod = split[10];
            long count = timePeriod.chars().filter(c -> c == '-').count();
            // The range in field 10 must contain exactly one hyphen, such as "0-3"; its start
            // number then keys the range for sorting.
            if (count != 1) {
                return;
            }
            String[] timeSplit = timePeriod.split("-");
            dayAndTimePeriodMap.put(Integer.parseInt(timeSplit[0]), timePeriod);
            orderNumCount.getAndIncrement();
            timePeriodAndOrderNumCount.merge(timePeriod, 1, Integer::sum);
        });
        // Sorting the range starts orders both axes; for ranges "4-7", "0-3", "0-3" the starts are
        // [0, 4], the x axis is ["0-3", "4-7"] and the bars are [2, 1].
        ArrayList<Integer> timePoints = new ArrayList<>(dayAndTimePeriodMap.keySet());
        Collections.sort(timePoints);
        // 横坐标按照X天数
        List<String> xAxisData = new ArrayList<>(16);
        for (Integer timePoint : timePoints) {
            xAxisData.add(dayAndTimePeriodMap.get(timePoint));
        }
        // 纵坐标表示订单数,按横坐标顺序取值
        JSONArray jsonArray = new JSONArray();
        JSONObject seriesJson = new JSONObject();
        List<Integer> yAxisData = new ArrayList<>(16);
        for (Integer timePoint : timePoints) {
            yAxisData.add(timePeriodAndOrderNumCount.get(dayAndTimePeriodMap.get(timePoint)));
        }
        seriesJson.put("data", yAxisData);
        seriesJson.put("type", "bar");
        // 柱条最大宽度是25像素,当横坐标数量较少时无需铺满容器
        seriesJson.put("barWidth", "15");
        seriesJson.put("barMaxWidth", "25");
        jsonArray.add(seriesJson);
        Map<String, Object> chart = createChart(jsonArray, xAxisData);
        Map<String, Object> map = (Map<String, Object>) chart.get("xAxis");
        map.put("name", ResManager.loadKDString("天", "TripBoard_10", "fi-er-business"));
        // The casts expect createChart to return an xAxis map whose axisLabel is a JSONObject; any
        // other shape throws ClassCastException.
        JSONObject jsonObject = (JSONObject) map.get("axisLabel");
        // 自动显示全部
        jsonObject.put("interval", "auto");
        Map<String, Object> resultMap = new HashMap<>(4);
        Map<String, Object> daysMap = new HashMap<>();
        // Average is total days over counted orders at two decimals, HALF_UP; 10 days over 3
        // orders gives 3.33, and no counted orders gives 0 instead of dividing by zero.
        daysMap.put("p_bookinadvanced_day", orderNumCount.get() == 0 ? 0 : BigDecimal.valueOf(totalDays.get()).divide(new BigDecimal(orderNumCount.get()), 2, RoundingMode.HALF_UP));
        resultMap.putAll(daysMap);
        resultMap.putAll(chart);
        this.setDataResult(resultMap);
    }

    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        finalDataDeal(filterData);
        return this.getDataResult();
    }
}
