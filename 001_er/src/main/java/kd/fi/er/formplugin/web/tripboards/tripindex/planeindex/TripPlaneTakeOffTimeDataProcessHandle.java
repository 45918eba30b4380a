/*
 * Builds a bar chart of how many flight tickets fall into each take-off time period. handleRequest
 * passes the filtered summaries to finalDataDeal, which parses each summary's JSON tag, counts
 * qualifying entries per period, orders the periods by start time and hands axes and series to
 * createChart. The chart is stored with setDataResult and read back through getDataResult. Both
 * constructors switch off year-on-year comparison, and isNeedDB reports that this handle needs no
 * database query of its own.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.planeindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.form.IPageCache;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 飞机起飞时间段分布
 */

public class TripPlaneTakeOffTimeDataProcessHandle extends TripPlaneCostsOverViewDataProcessHandle {

    public TripPlaneTakeOffTimeDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }

    public TripPlaneTakeOffTimeDataProcessHandle() {
        setNeedYoY(Boolean.FALSE);
    }

    @Override
    public Boolean isNeedDB() {
        return Boolean.FALSE;
    }


    /**
     * 最终数据处理分析
     *
     * @param filterData
     */
    private void finalDataDeal(List<SummaryModel> filterData) {
        //<时间区间,订单数>
        Map<String, Integer> timePeriodAndOrderNumCount = new ConcurrentHashMap<>(16);

        //获取机票订单汇总数据
        Set<String> summaryTag = filterData.parallelStream()
                .map(SummaryModel::getOtherSummary)
                .collect(Collectors.toSet());

        // Each distinct tag is parsed as JSON, and only objects holding an "orderNumsAndAmount"
        // array contribute. Every array element becomes a string, and collecting into a set means
        // an identical entry appearing in several summaries is counted once.
        Set<String> allOrderSummaryTag = summaryTag.parallelStream()
                .map(JSON::parseObject)
                .filter(jsonObject -> jsonObject != null && jsonObject.containsKey("orderNumsAndAmount"))
                .flatMap(jsonObject -> jsonObject.getJSONArray("orderNumsAndAmount").stream())
                .map(String::valueOf)
                .collect(Collectors.toSet());

        List<String> ticketStatus = Arrays.asList("USED", "UNUSED", "CHANGED");
        allOrderSummaryTag.parallelStream().forEach(info -> {
            // Entries are '$'-separated, with field 5 holding the ticket status and field 7 the
            // time period. For example, an entry whose field 5 is "USED" and field 7 is
            // "08:00-10:00" adds 1 to "08:00-10:00". Entries with fewer fields, or with any other
            // status, are ignored.
            String[] split = info.split("\\$");
            int arrLength = split.length;
            if (!TripBoardsUtil.isIndexValid(split, 7)) {
                return;
            }
            if (!ticketStatus.contains(split[5])) {
                return;
            }
            // merge on the ConcurrentHashMap keeps the increment atomic, because entries are
            // counted from a parallel stream.
            timePeriodAndOrderNumCount.merge(split[7], 1, Integer::sum);
        });

        //时间区间排序
        Set<String> timePeriodSet = timePeriodAndOrderNumCount.keySet();
        Map<String, String> timePeriodMap = new LinkedHashMap<>(16);
        // Each period label is keyed by the text before its '-', so "08:00-10:00" is stored under
        // "08:00". This key is what gets sorted.
        for (String s : timePeriodSet) {
            String[] timeArr = s.split("-");
            String startTimePoint = timeArr[0];
            timePeriodMap.put(startTimePoint, s);
        }
        //时间区间排序
        ArrayList<String> timePoints = new ArrayList<>(timePeriodMap.keySet());
        // Sorting by parsed HH:mm time puts "9:00" before "10:00", which plain string order would
        // not. An unparseable key compares as equal to everything.
        timePoints.sort(new TimePointComparator());

        // 柱状图 X轴
        List<String> xAxisData = new ArrayList<>(16);
        for (String timePoint : timePoints) {
            xAxisData.add(timePeriodMap.get(timePoint));
        }

        //柱状图列表
        JSONArray jsonArray = new JSONArray();
        //柱状图
        JSONObject seriesJson = new JSONObject();
        // 柱状图 Y轴坐标
        List<Integer> yAxisData = new ArrayList<>(16);
        // Counts are read in the same sorted order as xAxisData, so bar i lines up with label i.
        for (String timePoint : timePoints) {
            yAxisData.add(timePeriodAndOrderNumCount.get(timePeriodMap.get(timePoint)));
        }
        seriesJson.put("data", yAxisData);
        seriesJson.put("type", "bar");
        seriesJson.put("barWidth", "15");
        seriesJson.put("barMaxWidth", "25");
        JSONObject itemJson = new JSONObject();
        itemJson.put("color", "#3FEEBF");
        seriesJson.put("itemStyle", itemJson);
        jsonArray.add(seriesJson);
        // With no qualifying entries, the chart is still built, with empty axis data and an empty
        // series.
        setDataResult(createChart(jsonArray, xAxisData));
    }

    /**
     * Wraps the series in a bar chart configuration. The x axis is a category axis that shows
     * every label (interval 0), the y axis is a value axis, the tooltip triggers per axis, and the
     * grid margins are fixed.
     */
    public Map<String, Object> createChart(JSONArray jsonArray, List<String> xAxisData) {
        ChartConfig barConfig = new ChartConfig();
        barConfig.setSeriesList(jsonArray);
        //x轴设置
        Map<String, Object> xAxisMap = Maps.newHashMapWithExpectedSize(4);
        xAxisMap.put("type", "category");
        JSONObject axisLabelJson = new JSONObject();
        axisLabelJson.put("show", true);
        axisLabelJson.put("interval", 0);
        xAxisMap.put("axisLabel", axisLabelJson);
        xAxisMap.put("data", xAxisData);
        barConfig.setxAxisMap(xAxisMap);
        //y轴设置
        Map<String, Object> yAxisMap = Maps.newHashMapWithExpectedSize(4);
        yAxisMap.put("type", "value");
        yAxisMap.put("name", "");
        barConfig.setyAxisMap(yAxisMap);
        //tooltip设置
        Map<String, Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
        toolTipMap.put("show", true);
        toolTipMap.put("trigger", "axis");
        barConfig.setTooltipMap(toolTipMap);
        //grid设置
        Map<String, Object> gridMap = Maps.newHashMapWithExpectedSize(8);
        gridMap.put("bottom", "15");
        gridMap.put("top", "30");
        barConfig.setGridMap(gridMap);
        return ChartFactory.createChart("BAR", barConfig);
    }

    /**
     * SimpleDateFormat is not thread-safe, so each comparator instance owns its formatter. The
     * list is sorted on a single thread.
     */
    static class TimePointComparator implements Comparator<String> {
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

        @Override
        public int compare(String timePoint1, String timePoint2) {
            try {
                return dateFormat.parse(timePoint1).compareTo(dateFormat.parse(timePoint2));
            } catch (Exception e) {
                return 0;
            }
        }
    }


    /**
     * Only filterData is used; allData and pageCache are ignored.
     */
    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        finalDataDeal(filterData);
        return getDataResult();
    }

    @Override
    public Boolean getZipper() {
        return Boolean.TRUE;
    }
}
