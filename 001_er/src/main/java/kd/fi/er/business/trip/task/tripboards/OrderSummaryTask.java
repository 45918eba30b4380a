/*
 * Rebuilds the trip-board summary data as a scheduled task. execute builds the organisation tree
 * and clears non-YOY rows of er_index_result, then hands six summary jobs to ThreadService,
 * planePopularCitySummary among them. That job finds the span of dates covered by vehicle, train,
 * hotel and plane bills and splits it into calendar months. For each month it writes
 * per-organisation city and route totals to er_city_routes_summary and per-organisation order
 * lists to er_yoy_summary. It then calls inAdvanceCalcYOY, which reads er_yoy_summary back, runs
 * the yearly YOY handle for each large organisation and year, and stores each result compressed in
 * er_index_result under a YOY_ key.
 */
package kd.fi.er.business.trip.task.tripboards;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BinaryOperator;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.ext.fi.thread.TaskType;
import kd.bos.ext.fi.thread.ThreadService;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.manager.CacheManager;
import kd.fi.er.formplugin.web.tripboards.model.DateRange;
import kd.fi.er.formplugin.web.tripboards.service.OrgTreeService;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TripYearBasicAnlyDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.DataProcessUtils;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * @Description 订单汇总定时任务
 **/

public class OrderSummaryTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(OrderSummaryTask.class);
    
    /**
     * The tree build and the deletion both run in the calling thread before any job is handed off.
     * YOY_ rows are kept because inAdvanceCalcYOY replaces them one key at a time. No step in
     * execute waits for the six jobs.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        
        // Copies the current language into the request context before the same context is passed
        // to the tree build.
        requestContext.setLang(Lang.get());
        // 构建组织树
        BuildOrgNodeTask buildOrgNodeTask = new BuildOrgNodeTask();
        buildOrgNodeTask.execute(requestContext, map);
        // 清空汇总表中非YOY的数据
        DeleteServiceHelper.delete("er_index_result",
                new QFilter[]{new QFilter("cachekey", "not like", "YOY_%")});
        // 机票汇总
        ThreadService.execute(() -> new PlaneSummary().planeSummary(),
                TaskType.ER_TRIP_TASK, RequestContext.get());
        // 酒店汇总
        ThreadService.execute(() -> new HotelSummary().hotelSummary(),
                TaskType.ER_TRIP_TASK, RequestContext.get());
        // 火车汇总
        ThreadService.execute(() -> new TrainSummary().trainSummary(),
                TaskType.ER_TRIP_TASK, RequestContext.get());
        // 用车汇总
        ThreadService.execute(() -> new VehicleSummary().vehicleSummary(),
                TaskType.ER_TRIP_TASK, RequestContext.get());
        // YOY数据汇总、城市路线数据汇总
        ThreadService.execute(this::planePopularCitySummary,
                TaskType.ER_TRIP_TASK, RequestContext.get());
        // 有消费记录的人员汇总
        ThreadService.execute(() -> new UserSummary().userSummary(),
                TaskType.ER_TRIP_TASK, RequestContext.get());

    }

    /**
     * 提前计算组织及以下组织的累计同比。只计算下级组织不少于1000个的组织及总部，且有单据的年份，且只能是年累计。
     */
    private static void inAdvanceCalcYOY() {
        // Integer.parseInt turns the three view codes into the integers 1, 12 and 10, and the view
        // filter below is matched against these.
        List<Integer> viewType = Arrays.asList(Integer.parseInt("01"), Integer.parseInt("12"), Integer.parseInt("10"));
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter[]{new QFilter("view", "in", viewType)});
        // Collecting into a set counts an organisation once even when it appears under more than
        // one of the three views.
        Set<Long> orgSet = orgs.stream().map(obj -> obj.getLong("org")).collect(Collectors.toSet());
        Map<Long, List<Long>> gtMap = new HashMap<>(16);
        for (Long orgId : orgSet) {
            List<Long> allChildIds = OrgTreeService.getAllChildIds(orgId);
            // 只计算下级组织不少于1000个的组织。
            if (allChildIds.size() >= 1000) {
                gtMap.put(orgId, allChildIds);
            }
        }
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        // 总部默认必须计算。
        List<Long> rootChildIds = OrgTreeService.getAllChildIds(rootOrgId);
        // The root id goes into its own list here; for other organisations it is added further
        // down, so every list covers the organisation itself.
        rootChildIds.add(rootOrgId);
        // Any entry the threshold loop made for the root is overwritten, so the root is computed
        // once, with the list that includes it.
        gtMap.put(rootOrgId, rootChildIds);
        DynamicObjectCollection yoySummary = QueryServiceHelper
                .query("er_yoy_summary", "max(summaryend) max,min(summarystart) min", new QFilter[]{});
        // With no summary rows there are no years to compute, so nothing in er_index_result is
        // touched.
        if (yoySummary.isEmpty()) {
            return;
        }
        Date maxDate = yoySummary.get(0).getDate("max");
        Date minDate = yoySummary.get(0).getDate("min");
        // Takes every calendar year from the earliest summarystart to the latest summaryend, both
        // ends included.
        List<String> yearsBetween = getYearsBetween(TripBoardsUtil.convertDateToLocalDate(minDate), TripBoardsUtil.convertDateToLocalDate(maxDate));
        // One map is reused for every organisation and year, and each pass overwrites its keys
        // before building a handle from it.
        Map<String, Object> paramMap = new HashMap<>(4);

        // A random page id gives this run its own cache keys, apart from any open page.
        PageCache pageCache = new PageCache(UUID.randomUUID().toString());
        // The prefix that executeFun gives the handle's progress and result keys on this page.
        String cachePrefix = TripBoardsUtil.returnCommonCacheFix(pageCache) + "_";
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_index_result");
        for (Map.Entry<Long, List<Long>> entry : gtMap.entrySet()) {
            Long rootOrg = entry.getKey();
            List<Long> orgIds = entry.getValue();
            paramMap.put("rootOrg", rootOrg);
            // For the root this adds the id a second time; the HashSet below drops the duplicate.
            orgIds.add(rootOrg);
            paramMap.put("orgIds", new HashSet<>(orgIds));
            for (String year : yearsBetween) {
                // Ending on the last day of the year makes the handle cover the whole year.
                LocalDate localDate = LocalDate.of(Integer.parseInt(year), 12, 31);
                // 只计算年同比
                paramMap.put("endDate", localDate);
                paramMap.put("schedule", "1");
                TripYearBasicAnlyDataProcessHandle dataProcessHandle = new TripYearBasicAnlyDataProcessHandle(paramMap);
                // A failure here is only logged; the polling below still runs for this pass.
                try {
                    DataProcessUtils.executeFun(paramMap, dataProcessHandle, "yoy_task_percent", "yoy_result",
                            "OVER_YOY", pageCache);
                } catch (Exception e) {
                    logger.error("inadvance error", e);
                }
                String taskPercent;
                // Polls with no pause and no timeout until the progress key that executeFun gave
                // the handle holds an integer string of at least 100. The handle writes 100 when
                // it finishes or fails; a missing or empty value keeps it spinning, and a
                // non-numeric value throws.
                do {
                    taskPercent = pageCache.get(cachePrefix + "yoy_task_percent");
                } while (!StringUtils.isNotEmpty(taskPercent) || Integer.parseInt(taskPercent) < 100);
                // 查询结果
                String result = CacheManager.getSimpleDataCache(cachePrefix + "yoy_result", String.class);
                logger.info("cachekey{},result{}", "YOY_" + rootOrg + "_" + localDate.getYear(), result);
                // 删除旧结果后存表
                DeleteServiceHelper.delete("er_index_result", new QFilter[]{new QFilter("cachekey", "=", "YOY_" + rootOrg + "_" + localDate.getYear())});
                DynamicObject indexResult = new DynamicObject(type);
                indexResult.set("cachekey", "YOY_" + rootOrg + "_" + localDate.getYear());
                indexResult.set("endtime", TripBoardsUtil.converLocalDataToDate(localDate));
                indexResult.set("starttime",
                        TripBoardsUtil.converLocalDataToDate(localDate.with(TemporalAdjusters.firstDayOfYear())));
                // The result is serialized, then compressed, then Base64-encoded, so a reader has
                // to undo these steps in the reverse order.
                byte[] serializedValue = CacheManager.serialize(result);
                byte[] compressedValue = CacheManager.compress(serializedValue);
                indexResult.set("result_tag", Base64.getEncoder().encodeToString(compressedValue));
                SaveServiceHelper.save(new DynamicObject[]{indexResult});
                // Clearing the progress key stops the next pass from reading this pass's 100 and
                // moving on before its own handle has finished.
                pageCache.remove(cachePrefix + "yoy_task_percent");
            }
        }
    }


    /**
     * 返回从 startDate 到 endDate 之间的所有年份（不重复）。
     */
    public static List<String> getYearsBetween(LocalDate startDate, LocalDate endDate) {
        // Compares only the year fields and includes both ends: a start in year N and an end in
        // year N+2 gives N, N+1 and N+2 as strings. A span inside one year gives one entry, and an
        // end year before the start year gives an empty list.
        List<String> years = new ArrayList<>(16);
        int startYear = startDate.getYear();
        int endYear = endDate.getYear();
        for (int year = startYear; year <= endYear; year++) {
            years.add(String.valueOf(year));
        }
        return years;

    }

    /**
     * Runs the city/route summary and then the YOY summary month by month, and finishes with
     * inAdvanceCalcYOY. The whole body sits in one try, so an exception not caught inside stops
     * the remaining months, skips inAdvanceCalcYOY, and is only logged.
     */
    private void planePopularCitySummary() {
        try {
            // The latest summaryend in each table shows how far an earlier run got; getMinDate
            // uses it to restart from three months before that point.
            DynamicObjectCollection summary = QueryServiceHelper
                    .query("er_city_routes_summary", "max(summaryend) max", new QFilter[]{});

            DynamicObjectCollection yoySummary = QueryServiceHelper
                    .query("er_yoy_summary", "max(summaryend) max", new QFilter[]{});
            // Both ranges default to the current time. The vehicle query, when it returns dates,
            // replaces them outright, while train, hotel and plane can only widen them. The
            // vehicle step therefore has to stay first.
            Date min = new Date();
            Date max = new Date();
            Date yoyMin = new Date();
            Date yoyMax = new Date();

            DynamicObjectCollection vehicleDatas = QueryServiceHelper.query("er_vehiclebill",
                    "min(usetime) min,max(usetime) max", new QFilter[]{});
            // The vehicle dates are used only when both min and max are present.
            if (!vehicleDatas.isEmpty() && vehicleDatas.get(0).getDate("min") != null
                    && vehicleDatas.get(0).getDate("max") != null) {
                min = vehicleDatas.get(0).getDate("min");
                max = vehicleDatas.get(0).getDate("max");
                yoyMax = vehicleDatas.get(0).getDate("max");
                yoyMin = vehicleDatas.get(0).getDate("min");
            }
            DynamicObjectCollection trainDatas = QueryServiceHelper.query("er_trainbill",
                    "min(departtime) min,max(departtime) max", new QFilter[]{});
            // caclMinDate only moves a bound earlier and caclMaxDate only moves it later, so after
            // the plane step each range spans all four bill types.
            min = caclMinDate(trainDatas, min);
            yoyMin = caclMinDate(trainDatas, yoyMin);
            max = caclMaxDate(trainDatas, max);
            yoyMax = caclMaxDate(trainDatas, yoyMax);
            DynamicObjectCollection hotelDatas = QueryServiceHelper.query("er_hotelbill",
                    "min(checkindate) min,max(checkindate) max", new QFilter[]{});
            min = caclMinDate(hotelDatas, min);
            yoyMin = caclMinDate(hotelDatas, yoyMin);
            max = caclMaxDate(hotelDatas, max);
            yoyMax = caclMaxDate(hotelDatas, yoyMax);
            DynamicObjectCollection planeDatas = QueryServiceHelper.query("er_planebill",
                    "min(takeofftime) min,max(takeofftime) max", new QFilter[]{});
            min = caclMinDate(planeDatas, min);
            yoyMin = caclMinDate(planeDatas, yoyMin);
            max = caclMaxDate(planeDatas, max);
            yoyMax = caclMaxDate(planeDatas, yoyMax);
            // This has to run after max is final, because getMinDate deletes stored rows up to the
            // end of max's month.
            min = getMinDate(summary, min, "er_city_routes_summary", max);
            yoyMin = getMinDate(yoySummary, yoyMin, "er_yoy_summary", yoyMax);
            // Both spans become month-sized ranges, and each range is summarised and saved
            // separately.
            List<DateRange> dateRanges = getDateRanges(min, max);
            List<DateRange> yoyDateRanges = getDateRanges(yoyMin, yoyMax);
            MainEntityType type = EntityMetadataCache.getDataEntityType("er_city_routes_summary");
            MainEntityType yoyType = EntityMetadataCache.getDataEntityType("er_yoy_summary");
            // 城市数据汇总
            for (DateRange dateRange : dateRanges) {
                // Concurrent maps are used because the three pool tasks below merge into both maps
                // at the same time.
                Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>> dataMap = new ConcurrentHashMap<>(16);
                Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>> cityDataMap = new ConcurrentHashMap<>(16);

                // The count of 3 matches the three tasks, and each task counts down in finally, so
                // await also returns when a task fails.
                CountDownLatch count = new CountDownLatch(3);
                ThreadPools.executeOnceIncludeRequestContext("plane_city", () -> {
                    try {
                        String filterKey = "ticketstatus";
                        // Only plane tickets in these three statuses are counted.
                        List<String> filterValue = Arrays.asList("UNUSED", "USED", "CHANGED");
                        QFilter timeFilter = new QFilter("takeofftime", ">=", dateRange.getStartTime()).
                                and(new QFilter("takeofftime", "<=", dateRange.getEndTime()));
                        DynamicObjectCollection billData = QueryServiceHelper.query("er_planebill",
                                "id,totalamount,expcommitcomnum,expcommitdepnum,ticketstatus,sourcetravelerid,"
                                        + "fromcityname,tocityname,takeofftime", new QFilter[]{timeFilter});
                        // Status filtering is done in memory after the time-bounded query.
                        List<DynamicObject> billList = filterData(billData, filterValue, filterKey);
                        functionCall(billList, "PLANE", cityDataMap, dataMap);
                    } catch (Exception ex) {
                        logger.error("机票城市路线汇总报错", ex);
                    } finally {
                        count.countDown();
                    }
                });
                ThreadPools.executeOnceIncludeRequestContext("hotel_city", () -> {
                    try {
                        QFilter timeFilter = new QFilter("checkindate", ">=", dateRange.getStartTime()).
                                and(new QFilter("checkindate", "<=", dateRange.getEndTime()));
                        // Hotel bills count only with order type O.
                        List<String> filterValue = Collections.singletonList("O");
                        String filterKey = "ordertype";
                        DynamicObjectCollection billData = QueryServiceHelper.query("er_hotelbill",
                                "id,totalamount,expcommitcomnum,expcommitdepnum,sourcetravelerid,ordertype,cityname,"
                                        + "checkindate", new QFilter[]{timeFilter});
                        List<DynamicObject> billList = filterData(billData, filterValue, filterKey);
                        functionCall(billList, "HOTEL", cityDataMap, dataMap);
                    } catch (Exception ex) {
                        logger.error("酒店城市路线汇总报错", ex);
                    } finally {
                        count.countDown();
                    }
                });
                ThreadPools.executeOnceIncludeRequestContext("train_city", () -> {
                    try {
                        QFilter timeFilter = new QFilter("departtime", ">=", dateRange.getStartTime()).
                                and(new QFilter("departtime", "<=", dateRange.getEndTime()));
                        // Train bills count with order type O or G.
                        List<String> filterValue = Arrays.asList("O", "G");
                        String filterKey = "ordertype";
                        // The train query selects no id because the city totals never read one.
                        DynamicObjectCollection billData = QueryServiceHelper.query("er_trainbill",
                                "totalamount,passeger,expcommitcomnum,expcommitdepnum,ordertype,departtime,arrivecity",
                                new QFilter[]{timeFilter});
                        List<DynamicObject> billList = filterData(billData, filterValue, filterKey);
                        functionCall(billList, "TRAIN", cityDataMap, dataMap);
                    } catch (Exception ex) {
                        logger.error("火车城市路线汇总报错", ex);
                    } finally {
                        count.countDown();
                    }
                });
                // Waits with no timeout until all three tasks have counted down, so both maps are
                // complete before saving.
                count.await();
                Map<String, Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>>> dbMap = new HashMap<>(4);
                // The keys Route and City become the datatype of the saved rows and tell addData
                // how to parse each inner key.
                dbMap.put("Route", dataMap);
                dbMap.put("City", cityDataMap);
                // Old rows for the months being recomputed were already deleted by getMinDate, so
                // this adds to the table without duplicating those months.
                addData(dateRange, dbMap, type);

            }
            // YOY数据汇总
            for (DateRange yoyDateRange : yoyDateRanges) {
                Map<String, List<String>> yoyDataMap = new ConcurrentHashMap<>(16);
                // Bills of all four types are collected into one list, so the YOY totals mix every
                // travel type.
                List<DynamicObject> allData = new ArrayList<>(1000);
                // Each bill type has its own try, so one failing query only drops that type for
                // the month.
                try {
                    QFilter timeFilter = new QFilter("takeofftime", ">=", yoyDateRange.getStartTime())
                            .and(new QFilter("takeofftime", "<=", yoyDateRange.getEndTime()));
                    DynamicObjectCollection billData = QueryServiceHelper.query("er_planebill",
                            "id,totalamount,expcommitcomnum,expcommitdepnum", new QFilter[]{timeFilter});
                    allData.addAll(billData);
                } catch (Exception ex) {
                    logger.error("机票YOY汇总报错", ex);
                }
                try {
                    QFilter timeFilter = new QFilter("checkindate", ">=", yoyDateRange.getStartTime())
                            .and(new QFilter("checkindate", "<=", yoyDateRange.getEndTime()));
                    DynamicObjectCollection billData = QueryServiceHelper.query("er_hotelbill",
                            "id,totalamount,expcommitcomnum,expcommitdepnum", new QFilter[]{timeFilter});
                    allData.addAll(billData);
                } catch (Exception ex) {
                    logger.error("酒店YOY汇总报错", ex);
                }

                try {
                    QFilter timeFilter = new QFilter("departtime", ">=", yoyDateRange.getStartTime())
                            .and(new QFilter("departtime", "<=", yoyDateRange.getEndTime()));
                    DynamicObjectCollection billData = QueryServiceHelper.query("er_trainbill",
                            "id,totalamount,expcommitcomnum,expcommitdepnum", new QFilter[]{timeFilter});
                    allData.addAll(billData);
                } catch (Exception ex) {
                    logger.error("火车YOY汇总报错", ex);
                }

                try {
                    QFilter timeFilter = new QFilter("usetime", ">=", yoyDateRange.getStartTime())
                            .and(new QFilter("usetime", "<=", yoyDateRange.getEndTime()));
                    DynamicObjectCollection billData = QueryServiceHelper.query("er_vehiclebill",
                            "id,totalamount,expcommitcomnum,expcommitdepnum", new QFilter[]{timeFilter});
                    allData.addAll(billData);
                } catch (Exception ex) {
                    logger.error("用车YOY汇总报错", ex);
                }
                functionCallYoySummary(allData, yoyDataMap);
                List<DynamicObject> needAdd = Lists.newArrayListWithCapacity(16);
                yoyDataMap.forEach((key, value) -> {
                    DynamicObject dynamicObject = new DynamicObject(yoyType);
                    // Keys are built as orgId#type, so the split gives the organisation id and
                    // then company or dept.
                    String[] split = key.split("#");
                    String orgId = split[0];
                    String orgType = split[1];
                    // The stored bounds are widened to the first and last days of the range's
                    // months.
                    dynamicObject.set("summarystart",
                            TripBoardsUtil.converLocalDataToDate(yoyDateRange.getStart().with(TemporalAdjusters.firstDayOfMonth())));
                    dynamicObject.set("summaryend",
                            TripBoardsUtil.converLocalDataToDate(yoyDateRange.getEnd().with(TemporalAdjusters.lastDayOfMonth())));
                    dynamicObject.set("orgid", orgId);
                    dynamicObject.set("orgtype", orgType);
                    // The year is taken from the range start, and each range lies within one
                    // month.
                    dynamicObject.set("summaryyear", yoyDateRange.getStart().getYear());
                    // Stores the list of id$amount strings as a JSON array.
                    dynamicObject.set("otherdatasummary_tag", JSON.toJSONString(value));
                    needAdd.add(dynamicObject);
                });
                if (CollectionUtils.isNotEmpty(needAdd)) {
                    SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));
                }
            }
            // Runs after the YOY rows are saved, because inAdvanceCalcYOY reads its year span from
            // er_yoy_summary.
            inAdvanceCalcYOY();
        } catch (Exception e) {
            logger.error("YOY报错:", e);
        }
    }

    /**
     * Resumes from three months before the last stored summaryend and deletes stored rows in that
     * span so they can be rebuilt. If the table has no rows or no end date, min is returned
     * unchanged and nothing is deleted, so the summary is rebuilt from the earliest bill date. The
     * third parameter is whichever table name the caller passes, not always er_yoy_summary.
     */
    private static Date getMinDate(DynamicObjectCollection yoySummary, Date min, String er_yoy_summary, Date max) {
        if (!yoySummary.isEmpty()) {
            Date lastSummaryEnd = yoySummary.get(0).getDate("max");
            if (lastSummaryEnd != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(lastSummaryEnd);
                // For example, if the last summaryend falls in month M, min moves into month M-3
                // and then to its first day.
                calendar.add(Calendar.MONTH, -3);
                min = calendar.getTime();
                LocalDate localDateMin = TripBoardsUtil.convertDateToLocalDate(min).with(TemporalAdjusters.firstDayOfMonth());
                // Removes rows that start on or after that first day and end by the last day of
                // max's month.
                DeleteServiceHelper.delete(er_yoy_summary, new QFilter[]{new QFilter("summaryend", "<=",
                                TripBoardsUtil.convertDateToLocalDate(max).with(TemporalAdjusters.lastDayOfMonth())),
                        new QFilter("summarystart", ">=", localDateMin)});
                // Returning the first of the month makes the first recomputed range a whole month.
                min = TripBoardsUtil.converLocalDataToDate(localDateMin);
            }
        }
        return min;
    }

    /**
     * Turns the Route and City tuple maps into one JSON array per organisation and data type, and
     * saves one er_city_routes_summary row per array for the given month.
     */
    private static void addData(DateRange dateRange, Map<String, Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>>> dbMap, MainEntityType type) {
        List<DynamicObject> needAdd = Lists.newArrayListWithCapacity(16);
        Map<String, JSONArray> orgAndCityJson = new HashMap<>(16);
        for (Map.Entry<String, Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>>> mapEntry : dbMap.entrySet()) {
            String outKey = mapEntry.getKey();
            for (Map.Entry<String, FourTuple<Set<Long>, BigDecimal, Long, String>> tupleEntry : mapEntry.getValue().entrySet()) {
                JSONObject cityJson = new JSONObject();
                String key = tupleEntry.getKey();
                String orgId = "";
                String cityName = "";
                // Route keys look like orgId|from-to. For example, 101|A-B gives routes A-B, city
                // B and organisation 101, and is grouped under 101-Route.
                if (outKey.equalsIgnoreCase("Route") && key.contains("|")) {
                    String[] split = key.split("\\|");
                    String routes = split[1];
                    cityJson.put("routes", routes);
                    String[] routesArr = routes.split("-");
                    // The destination, the part after the dash, is stored as the route's city
                    // name.
                    cityName = routesArr[1];
                    orgId = split[0];
                } else {
                    String[] split = key.split("-");
                    cityName = split[1];
                    orgId = split[0];
                }
                FourTuple<Set<Long>, BigDecimal, Long, String> value = tupleEntry.getValue();
                // item3 is the order count, item2 the amount, item4 the order type and item1 the
                // set of traveller ids.
                cityJson.put("ordernums", value.item3);
                cityJson.put("cityname", cityName);
                cityJson.put("summaryamount", value.item2);
                cityJson.put("ordertype", value.item4);
                cityJson.put("traveluser", value.item1);
                String finalOrgId = orgId + "-" + outKey;
                // Creates the array on the first key and appends to the same array after that, so
                // every city or route of an organisation and type ends up in one array.
                orgAndCityJson.compute(finalOrgId, (k, v) -> {
                    if (v == null) {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.add(cityJson);
                        return jsonArray;
                    }
                    JSONArray cityArray = orgAndCityJson.get(finalOrgId);
                    cityArray.add(cityJson);
                    return cityArray;
                });
            }
        }
        for (Map.Entry<String, JSONArray> entry : orgAndCityJson.entrySet()) {
            DynamicObject dynamicObject = new DynamicObject(type);
            String key = entry.getKey();
            // Splits the orgId-outKey group key built above back into its two parts.
            String[] split = key.split("-");
            String orgId = split[0];
            String outKey = split[1];
            dynamicObject.set("summarystart",
                    TripBoardsUtil.converLocalDataToDate(dateRange.getStart().with(TemporalAdjusters.firstDayOfMonth())));
            dynamicObject.set("summaryend",
                    TripBoardsUtil.converLocalDataToDate(dateRange.getEnd().with(TemporalAdjusters.lastDayOfMonth())));
            dynamicObject.set("orgid", orgId);
            dynamicObject.set("datatype", outKey);
            // The whole array for this organisation and type is stored as JSON text in a single
            // field.
            dynamicObject.set("cityjson_tag", entry.getValue().toJSONString());
            needAdd.add(dynamicObject);
        }
        if (CollectionUtils.isNotEmpty(needAdd)) {
            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Keeps only rows whose filterKey value is in filterValue; a null value is dropped because
     * none of the callers' lists holds null.
     */
    private List<DynamicObject> filterData(DynamicObjectCollection billData,
                                           List<String> filterValue, String filterKey) {
        return billData.parallelStream().filter(obj -> filterValue.contains(obj.getString(filterKey)))
                .collect(Collectors.toList());
    }

    /**
     * Returns min unchanged unless the collection's first row has a non-null min strictly earlier
     * than it; an empty collection or a null on either side keeps min.
     */
    protected static Date caclMinDate(DynamicObjectCollection billData, Date min) {
        if (!(billData.isEmpty())) {
            Date newMin = billData.get(0).getDate("min");
            if (newMin != null && min != null && newMin.before(min)) {
                min = newMin;
            }
        }
        return min;
    }

    /**
     * Mirror of caclMinDate: max is replaced only by a non-null, strictly later max from the first
     * row.
     */
    protected static Date caclMaxDate(DynamicObjectCollection billData, Date max) {
        if (!(billData.isEmpty())) {
            Date newMax = billData.get(0).getDate("max");
            if (newMax != null && max != null && newMax.after(max)) {
                max = newMax;
            }
        }
        return max;
    }

    /**
     * Each bill is counted twice, once under its company id and once under its department id, and
     * both groupings merge into the same two maps.
     */
    private void functionCall(List<DynamicObject> billData, String orderType,
                              Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>> cityDataMap,
                              Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>> dataMap) {
        if (!billData.isEmpty()) {
            Map<Long, List<DynamicObject>> comGroup = billData.parallelStream()
                    .collect(Collectors.groupingBy(obj -> obj.getLong("expcommitcomnum")));
            Map<Long, List<DynamicObject>> depGroup = billData.parallelStream()
                    .collect(Collectors.groupingBy(obj -> obj.getLong("expcommitdepnum")));
            popularCityDataCount(comGroup, orderType, cityDataMap, dataMap);
            popularCityDataCount(depGroup, orderType, cityDataMap, dataMap);
        }
    }

    /**
     * Totals the bills of each organisation by destination city, and for planes also by
     * origin-destination route. Results are merged into the shared maps so that totals from other
     * calls and other threads add up.
     */
    private void popularCityDataCount(Map<Long, List<DynamicObject>> groupData, String orderType,
                                      Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>> cityDataMap,
                                      Map<String, FourTuple<Set<Long>, BigDecimal, Long, String>> dataMap) {
        // Train bills name the traveller in passeger; plane and hotel bills use sourcetravelerid.
        String travelKey = orderType.equals("TRAIN") ? "passeger" : "sourcetravelerid";
        String cityKey;
        // The city is the hotel city, the plane arrival city, or otherwise the train arrival city.
        if (orderType.equals("HOTEL")) {
            cityKey = "cityname";
        } else if (orderType.equals("PLANE")) {
            cityKey = "tocityname";
        } else {
            cityKey = "arrivecity";
        }
        // Merges with an earlier tuple for the same key: travellers are unioned, and the amount
        // and order count are added.
        BinaryOperator<FourTuple<Set<Long>, BigDecimal, Long, String>> addUp = (v, n) -> {
            // A fresh set is built so that neither tuple's own set is changed by the merge.
            Set<Long> travellerIds = new HashSet<>(v.item1);
            travellerIds.addAll(n.item1);
            // The merged tuple takes the order type of the call that merges, so a city key shared
            // by several travel types ends up with the type of whichever merged last.
            return new FourTuple<>(travellerIds, v.item2.add(n.item2), v.item3 + n.item3, orderType);
        };
        // Only plane bills have an origin, so routes are built only for them.
        if ("PLANE".equals(orderType)) {
            groupData.entrySet().parallelStream().forEach(entry -> {
                Long orgId = entry.getKey();
                List<DynamicObject> group = entry.getValue();
                // Bills missing either city are left out of the route totals.
                Map<String, List<DynamicObject>> routeMap = group.parallelStream()
                        .filter(obj -> StringUtils.isNotBlank(obj.getString("fromcityname")) && StringUtils.isNotBlank(obj.getString(cityKey)))
                        .collect(Collectors.groupingByConcurrent(obj -> obj.getString("fromcityname") + "-" + obj.getString(cityKey)));
                routeMap.entrySet().parallelStream().forEach(routeEntry -> {
                    // The | separator marks a route key, and addData relies on it when parsing.
                    String key = orgId + "|" + routeEntry.getKey();
                    List<DynamicObject> route = routeEntry.getValue();
                    long userNums = route.parallelStream().map(obj -> obj.get(travelKey))
                            .filter(Objects::nonNull).map(Object::toString).distinct().count();
                    // The set holds distinct traveller ids, so one traveller with several bills
                    // counts once.
                    Set<Long> travelUserIdSet = route.stream().map(obj -> obj.getLong(travelKey)).collect(Collectors.toSet());
                    long orderNums = route.size();
                    BigDecimal totalAmount = route.parallelStream().map(obj -> obj.getBigDecimal("totalamount")).filter(Objects::nonNull)
                            .filter(amount -> amount.compareTo(ConvertUtil.getOrderAmountInit()) != 0) // 排除初始金额的数据
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    // The order count includes bills whose amount was left out as the initial amount.
                    dataMap.merge(key, new FourTuple<>(travelUserIdSet, totalAmount, orderNums, orderType), addUp);
                });
            });

        }
        // City totals are built for every travel type, planes included.
        groupData.entrySet().parallelStream().forEach(entry -> {
            Long orgId = entry.getKey();
            List<DynamicObject> group = entry.getValue();
            Map<String, List<DynamicObject>> cityGroup = group.stream().filter(obj -> StringUtils.isNotBlank(obj.getString(cityKey)))
                    .collect(Collectors.groupingByConcurrent(obj -> obj.getString(cityKey)));
            cityGroup.entrySet().forEach(cityEntry -> {
                String cityName = cityEntry.getKey();
                // Plane, hotel and train all use this orgId-city format, so the same organisation
                // and city from different types merge into one tuple.
                String key = orgId + "-" + cityName;
                List<DynamicObject> cityMapValue = cityEntry.getValue();
                Set<Long> travelUserIdSet = cityMapValue.stream().map(obj -> obj.getLong(travelKey)).collect(Collectors.toSet());
                long orderNums = cityMapValue.size();
                BigDecimal totalAmount = cityMapValue.stream().map(obj -> obj.getBigDecimal("totalamount")).filter(Objects::nonNull)
                        .filter(amount -> amount.compareTo(ConvertUtil.getOrderAmountInit()) != 0) // 排除初始金额的数据
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // Merging rather than putting matters because the same key also arrives from the
                // other grouping and from the other travel-type threads.
                cityDataMap.merge(key, new FourTuple<>(travelUserIdSet, totalAmount, orderNums, orderType), addUp);

            });
        });
    }

    /**
     * 根据起始和结束时间分割时间段
     */
    public static List<DateRange> getDateRanges(Date min, Date max) {
        // Converts both dates to LocalDate and splits the span into monthly ranges.
        LocalDate startDate = TripBoardsUtil.convertDateToLocalDate(min);
        LocalDate endDate = TripBoardsUtil.convertDateToLocalDate(max);
        return getMonthlyDateRanges(startDate, endDate);
    }

    /**
     * 按照每个月最后一天分割时间段
     */
    public static List<DateRange> getMonthlyDateRanges(LocalDate startDate,
                                                       LocalDate endDate) {
        // The first range runs from startDate to the end of its month, each full month in between
        // gets a range, and the last range runs from the first of endDate's month to endDate. For
        // example, a start on the 15th of month M and an end on the 10th of month M+3 gives four
        // ranges: the 15th to the end of M, all of M+1, all of M+2, and the 1st to the 10th of
        // M+3.
        List<DateRange> dateRanges = Lists.newArrayListWithCapacity(16);
        LocalDate firstStart = startDate;
        LocalDate firstEnd = startDate.withDayOfMonth(startDate.lengthOfMonth());
        // Each range's times run from 00:00:00 to 23:59:59, because withNano(0) strips the
        // fraction from LocalTime.MAX; the bill queries match against these with inclusive bounds.
        dateRanges.add(new DateRange(firstStart, firstEnd, firstStart.atTime(LocalTime.MIN).withNano(0),
                firstEnd.atTime(LocalTime.MAX).withNano(0)));
        LocalDate currentStart = firstEnd.plusDays(1);
        LocalDate currentEnd;
        // Stops once currentStart reaches the first day of endDate's month, leaving that month to
        // the final range.
        while (currentStart.isBefore(endDate.withDayOfMonth(1))) {
            currentEnd = currentStart.withDayOfMonth(currentStart.lengthOfMonth());
            dateRanges.add(new DateRange(currentStart, currentEnd, currentStart.atTime(LocalTime.MIN).withNano(0),
                    currentEnd.atTime(LocalTime.MAX).withNano(0)));
            currentStart = currentEnd.plusDays(1);
        }
        // currentStart here is the first day after the last full month.
        dateRanges.add(new DateRange(currentStart, endDate, currentStart.atTime(LocalTime.MIN).withNano(0),
                endDate.atTime(LocalTime.MAX).withNano(0)));
        return dateRanges;
    }

    /**
     * Groups the bills by company and by department, so each bill is listed under both its company
     * key and its department key.
     */
    private void functionCallYoySummary(List<DynamicObject> billData, Map<String, List<String>> dataMap) {
        if (!billData.isEmpty()) {
            Map<Long, List<DynamicObject>> comGroup = billData.parallelStream()
                    .collect(Collectors.groupingBy(obj -> obj.getLong("expcommitcomnum")));
            Map<Long, List<DynamicObject>> depGroup = billData.parallelStream()
                    .collect(Collectors.groupingBy(obj -> obj.getLong("expcommitdepnum")));
            yoyDataCount(comGroup, "company", dataMap);
            yoyDataCount(depGroup, "dept", dataMap);
        }
    }

    /**
     * Builds one list of id$amount strings per organisation, keyed orgId#type.
     */
    private void yoyDataCount(Map<Long, List<DynamicObject>> comGroup, String type,
                              Map<String, List<String>> dataMap) {
        comGroup.entrySet().parallelStream().forEach(entry -> {
            Long orgId = entry.getKey();
            String key = orgId + "#" + type;
            List<String> orderInfos = entry.getValue().parallelStream()
                    .map(obj -> obj.getLong("id") + "$" + obj.getBigDecimal("totalamount"))
                    .collect(Collectors.toList());
            // Company ids in one grouping are distinct and the two groupings use different
            // suffixes, so within one call no two threads work on the same key.
            if (dataMap.containsKey(key)) {
                List<String> array = dataMap.get(key);
                array.addAll(orderInfos);
            } else {
                dataMap.put(key, orderInfos);
            }
        });
    }


}
