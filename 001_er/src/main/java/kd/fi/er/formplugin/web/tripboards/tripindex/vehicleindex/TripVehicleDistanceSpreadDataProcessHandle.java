/*
 * Builds a bar chart that counts vehicle orders per distance range. It reads summary records whose
 * tag field holds JSON with an "orderNumsAndAmount" array of "$"-separated order strings.
 * dataHandle keeps only the records for the requested months, counts each distinct order per range
 * key, sorts the ranges by their lower bound and stores the chart as this handle's result. It then
 * runs dealRestIndex on a background task, which converts the same records and drives a chain of
 * three more vehicle handles, caching each one's result. getFormId, getSelectProps and getFilters
 * define the query that loads these records.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.vehicleindex;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.ChartConfig;
import kd.fi.er.formplugin.web.tripboards.factory.ChartFactory;
import kd.fi.er.formplugin.web.tripboards.model.DateRange;
import kd.fi.er.formplugin.web.tripboards.model.SummaryModel;
import kd.fi.er.formplugin.web.tripboards.service.Handle;
import kd.fi.er.formplugin.web.tripboards.tripindex.TripOrderDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

public class TripVehicleDistanceSpreadDataProcessHandle extends TripOrderDataProcessHandle implements Handle {

    private static final Log logger = LogFactory.getLog(TripVehicleDistanceSpreadDataProcessHandle.class);

    /**
     * Key inside each record's tag JSON whose array holds the "$"-separated order strings.
     */
    public static final String OTHER_NUMS_AND_AMOUNT = "orderNumsAndAmount";

    /**
     * Next handle in the chain; dealRestIndex links handles through setNext and walks them with
     * getNext.
     */
    protected Handle next;

    public TripVehicleDistanceSpreadDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }

    @Override
    public void dataHandle(Object data) {
        // With no data the chart result is left unset, but the chained indicators still run on
        // empty lists so they produce their own results.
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

        Map<String, Object> param = getParam();
        // Overwrites "beginDate" in the shared param with the LocalDate form of "originBeginDate";
        // filterData and the background dealRestIndex both read this key as a LocalDate.
        Date date = (Date) param.get("originBeginDate");
        LocalDate localDate = TripBoardsUtil.convertDateToLocalDate(date);
        param.put("beginDate", localDate);
        LocalDate beginDate = (LocalDate) param.get("beginDate");
        LocalDate endDate = (LocalDate) param.get("endDate");

        // Month count is inclusive: Jan 1 to Dec 31 gives 11 + 1 = 12, a full year, so every
        // record is used without per-month filtering.
        long between = ChronoUnit.MONTHS.between(beginDate, endDate) + 1;
        List<DynamicObject> filterData;
        if (between == 12) {
            filterData = convertData;
        } else {
            filterData = filterData(param, convertData);
        }
        try {
            // Collecting into a set means records with identical tag text are only read once.
            Set<String> summaryTag = filterData.parallelStream()
                    .map(dynamicObject -> dynamicObject.getString("otherdatasummary_tag"))
                    .collect(Collectors.toSet());
            // Order strings are flattened from all tags into one set, so the same order string
            // appearing under several records is counted once.
            Set<String> summaryData = summaryTag.parallelStream().map(JSON::parseObject)
                    .filter(jsonObject -> jsonObject != null && jsonObject.containsKey(OTHER_NUMS_AND_AMOUNT))
                    .flatMap(jsonObject -> jsonObject.getJSONArray(OTHER_NUMS_AND_AMOUNT).stream())
                    .map(String::valueOf).collect(Collectors.toSet());


            Map<String, Integer> distanceRangeMap = new LinkedHashMap<>(summaryData.size());
            for (String summaryDatum : summaryData) {
                // The "$" is escaped because split takes a regex. Field 1 is the amount, field 2
                // the range key and field 14 the status.
                String[] split = summaryDatum.split("\\$");
                if (!TripBoardsUtil.isIndexValid(split, 1))
                    continue;
                String totalAmount = split[1];
                // Skips orders whose amount equals ConvertUtil's initial order amount, orders too
                // short to have fields 2 and 14, and canceled orders. A non-numeric amount throws
                // NumberFormatException, which the catch below turns into an empty chart.
                if (new BigDecimal(totalAmount).compareTo(ConvertUtil.getOrderAmountInit()) == 0 || !TripBoardsUtil.isIndexValid(split, 2) || !TripBoardsUtil.isIndexValid(split, 14) || "Canceled".equals(split[14]))
                    continue;
                String key = split[2];
                // Counts orders per range key, e.g. two orders keyed "0-5" end at 2.
                distanceRangeMap.merge(key, 1, Integer::sum);
            }
            Set<String> xAxis = distanceRangeMap.keySet();
            List<String> intervals = new ArrayList<>(xAxis);
            // 使用自定义排序规则
            intervals.sort(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Orders ranges by their numeric lower bound, so "10+" (10) sorts after "5-10"
                    // (5) and "0-5" (0). A key in neither form throws, and the catch below yields
                    // an empty chart.
                    int start1 = extractStart(o1);
                    int start2 = extractStart(o2);
                    return Integer.compare(start1, start2);
                }

                // 提取区间开始值，处理单值情况
                private int extractStart(String interval) {
                    if (interval.contains("+")) {
                        return Integer.parseInt(interval.replace("+", ""));
                    } else {
                        return Integer.parseInt(interval.split("-")[0]);
                    }
                }
            });
            // Rebuilds the counts in sorted order so the series values line up index by index with
            // the x-axis categories.
            Map<String, Integer> sortedMap = new LinkedHashMap<>(summaryData.size());
            for (String interval : intervals) {
                sortedMap.put(interval,distanceRangeMap.get(interval));
            }

            ChartConfig barConfig = new ChartConfig();

            // 构建 xAxisMap 中的元素
            Map<String, Object> xAxisMap = Maps.newHashMapWithExpectedSize(4);
            JSONObject axisLabelJson = new JSONObject();
            axisLabelJson.put("show", true);
            axisLabelJson.put("interval", 0);
            xAxisMap.put("axisLabel", axisLabelJson);
            xAxisMap.put("data", intervals);
            xAxisMap.put("type", "category");
            barConfig.setxAxisMap(xAxisMap);

            // 构建 yAxisMap 中的元素
            Map<String, Object> yAxisMap = Maps.newHashMapWithExpectedSize(4);
            yAxisMap.put("type", "value");
            barConfig.setyAxisMap(yAxisMap);

            // 构建 gridMap
            Map<String, Object> gridMap = Maps.newHashMapWithExpectedSize(4);
            gridMap.put("bottom", "15");
            gridMap.put("right", "20");
            gridMap.put("top", "18");
            barConfig.setGridMap(gridMap);

            // 构建 tooltipMap
            Map<String, Object> toolTipMap = Maps.newHashMapWithExpectedSize(4);
            toolTipMap.put("show", true);
            toolTipMap.put("trigger", "item");
            barConfig.setTooltipMap(toolTipMap);

            // 构建 seriesList 中的元素
            JSONArray jsonArray = new JSONArray();
            JSONObject json = new JSONObject();
            json.put("type", "bar");
            // Bar heights follow the same order as intervals in the x-axis data.
            json.put("data", new ArrayList<>(sortedMap.values()));
            json.put("barMaxWidth", 20);
            jsonArray.add(json);
            barConfig.setSeriesList(jsonArray);

            setDataResult(ChartFactory.createChart("BAR", barConfig));
        } catch (Exception ex) {
            logger.error("订单里程分布报错:", ex);
            setDataResult(new HashMap<>());
        }
        // The chain runs asynchronously after this chart's result is set, using the month-filtered
        // and the full record lists.
        ThreadService.execute(() -> dealRestIndex(filterData, convertData), TaskType.ER_LOG_TASK);
    }

    /**
     * Keeps a record only when its summarystart and summaryend both equal the start and end of one
     * of the monthly ranges between the begin and end dates. Records covering any other period are
     * dropped.
     */
    private static List<DynamicObject> filterData(Map<String, Object> param, List<DynamicObject> convertData) {
        LocalDate beginDate = (LocalDate) param.get("beginDate");
        LocalDate endDate = (LocalDate) param.get("endDate");

        List<DateRange> monthlyDateRanges = TripBoardsUtil.getMonthlyDateRanges(beginDate, endDate);
        List<DynamicObject> filterData = new ArrayList<>(16);
        for (DateRange dateRange : monthlyDateRanges) {
            LocalDate start = dateRange.getStart();
            LocalDate end = dateRange.getEnd();
            filterData.addAll(convertData.parallelStream().filter(obj
                            -> TripBoardsUtil.convertDateToLocalDate(obj.getDate("summarystart")).equals(start)
                            && TripBoardsUtil.convertDateToLocalDate(obj.getDate("summaryend")).equals(end))
                    .collect(Collectors.toList()));
        }
        return filterData;
    }


    @Override
    public String getFormId() {
        return "er_vehicle_summary";
    }

    @Override
    public String getSelectProps() {
        // Only the tag, org and summary period columns are loaded, which is all dataHandle and
        // filterData read.
        return "id,otherdatasummary_tag,orgid,summarystart,summaryend";
    }

    @Override
    public QFilter[] getFilters(Map<String, Object> filterMap) {
        Set<Long> orgIds = (Set<Long>) filterMap.get("orgIds");
        LocalDate endDate = (LocalDate) filterMap.get("endDate");
        // Records are matched on exact equality of the summary period with the requested begin and
        // end dates, not on overlap.
        QFilter startFilter = new QFilter("summarystart", "=", filterMap.get("beginDate"));
        QFilter endFilter = new QFilter("summaryend", "=", endDate);
        QFilter filter = startFilter.and(endFilter);
        // The org restriction and the org-filter flag apply only when org ids are given and there
        // are at most 1000 of them. Otherwise no org condition is added. Null ids are dropped and
        // the rest are matched as strings.
        if (orgIds != null && orgIds.size() <= 1000) {
            setOrgFilter(Boolean.TRUE);
            filter.and(new QFilter("orgid", "in", orgIds.stream().filter(Objects::nonNull).map(String::valueOf).collect(Collectors.toList())));
        }
        return new QFilter[]{filter};
    }



    /**
     * Repeats dataHandle's 12-month rule on the SummaryModel lists and packs both lists and their
     * summary tags into dataMap under the keys the chained handles read. Each handle gets its own
     * copy of the params with its own indicator keys.
     */
    public void dealRestIndex(List<DynamicObject> originFilterData, List<DynamicObject> originAllData) {
        Map<String, Object> param = getParam();
        LocalDate localDate = (LocalDate) param.get("beginDate");
        LocalDate localEndDate = (LocalDate) param.get("endDate");
        long between = ChronoUnit.MONTHS.between(localDate, localEndDate) + 1;
        List<SummaryModel> allData = convertSummaryModel(originAllData);
        List<SummaryModel> filterData;
        if (between == 12) {
            filterData = allData;
        } else {
            filterData = convertSummaryModel(originFilterData);
        }
        Map<String,Object> dataMap = new HashMap<>(16);
        dataMap.put("filterSummaryTag",getSummaryTag(filterData));
        dataMap.put("allSummaryTag",getSummaryTag(allData));
        dataMap.put("filterData",filterData);
        dataMap.put("allData",allData);
        Map<String, Object> monthlyAmountMap = putParam(getNewParam(param), "trip_vehicle_monthly_amount_percent", "trip_vehicle_monthly_amount_result", "OVER_TRIP_VEHICLE_MONTHLY_AMOUNT");
        Handle first = new TripVehicleAmountDataProcessHandle(monthlyAmountMap);
        Map<String, Object> duplicateOrderMap = putParam(getNewParam(param), "trip_vehicle_duplicate_order_percent", "trip_vehicle_duplicate_order_result", "OVER_TRIP_VEHICLE_DUPLICATE_ORDER");
        Handle second = new TripVehicleDuplicateOrderDataProcessHandle(duplicateOrderMap);

        Map<String, Object> distanceRankMap = putParam(getNewParam(param), "trip_vehicle_distance_rank_percent", "trip_vehicle_distance_rank_result", "OVER_TRIP_VEHICLE_DISTANCE_RANK");
        Handle third = new  TripVehicleDistanceRankDataProcessHandle(distanceRankMap);

        // Chain order is monthly amount, then duplicate orders, then distance rank. The third
        // handle gets no next, which ends the loop below.
        first.setNext(second);
        second.setNext(third);

        while (first != null){
            Object executeResult;
            try {
                // A handle that throws still gets an entry: its result becomes an empty map and
                // the loop goes on to the next handle.
                executeResult = first.handleRequest(dataMap,getPageCache());
            } catch (Exception ex) {
                logger.error("执行指标异常:",ex);
                executeResult = new HashMap<>();
            }
            // Each result is cached under that handle's own request params, so the three results
            // are stored separately.
            dataCachePut(executeResult,first.getRequestParam());
            first = first.getNext();
        }
    }

    @Override
    public void setNext(Handle next) {
        this.next = next;
    }

    /**
     * Forwards the lists to the next handle and then returns this handle's own stored result, not
     * the one the next handle produces.
     */
    @Override
    public Object handleRequest(List<SummaryModel> filterData, List<SummaryModel> allData, IPageCache pageCache) {
        next.handleRequest(filterData,allData, pageCache);
        return getDataResult();
    }

    @Override
    public Handle getNext() {
        return this.next;
    }

    @Override
    public Map<String, Object> getRequestParam() {
        return getParam();
    }

    /**
     * This class does no work in the map-based form; subclasses in the chain override it.
     */
    @Override
    public Object handleRequest(Map<String, Object> dataMap, IPageCache pageCache) {
        return null;
    }

    @Override
    public Boolean getNeedCache() {
        return Boolean.FALSE;
    }
}
