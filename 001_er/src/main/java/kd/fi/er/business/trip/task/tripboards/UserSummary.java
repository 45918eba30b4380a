/*
 * Builds one yearly travel summary per user and year from the plane, hotel, train and vehicle
 * order tables, and saves it to er_user_summary. userSummary finds the date span of the order
 * tables and moves its start to January 1 of the year of the latest saved summaryend, deleting the
 * rows that carry that end date. It then lists the years in the span. Four static aggregators
 * query one table year by year, group orders by traveller and return maps keyed "userId_year",
 * whose inner maps use "userId_suffix" keys; they also add each user they finish to a shared set.
 * The main loop crosses that set with every year, copies the figures into a JSON object and saves
 * all records in one call.
 */
package kd.fi.er.business.trip.task.tripboards;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 个人年总结
 */
public class UserSummary {
    private static final Log logger = LogFactory.getLog(UserSummary.class);
    /**
     * Amount column read by all four aggregators for their amount sums and for the filters on the
     * unreimbursed-order lists.
     */
    private static final String TOTAL_AMOUNT_KEY = "totalamount";

    /**
     * Entry point that runs the whole rebuild. The year list built here is the only thing that
     * decides which years are queried and which records are written, so the min and max bounds set
     * below control the whole run.
     */
    public void userSummary() {
        logger.info("userSummary开始执行");
        //查询已汇总的最大时间
        DynamicObjectCollection summary = QueryServiceHelper.query("er_user_summary",
                "max(summaryend) max", new QFilter[]{});
        // Both bounds start at the current time and keep it if the train query returns no dates.
        Date min = new Date();
        Date max = new Date();
        DynamicObjectCollection trainTime = QueryServiceHelper.query("er_trainbill",
                "min(departtime) min,max(departtime) max", new QFilter[]{});
        // The train bounds are used only when the row exists and both aggregates are non-null;
        // otherwise both bounds stay at the current time.
        if (!trainTime.isEmpty() && trainTime.get(0).getDate("min") != null
                && trainTime.get(0).getDate("max") != null) {
            min = trainTime.get(0).getDate("min");
            max = trainTime.get(0).getDate("max");
        }
        DynamicObjectCollection hotelTime = QueryServiceHelper.query("er_hotelbill",
                "min(checkindate) min,max(checkindate) max", new QFilter[]{});
        // Each helper receives the running bound and one table's min/max row, so after the vehicle
        // call the bounds have passed through all four tables in turn.
        min = OrderSummaryTask.caclMinDate(hotelTime, min);
        max = OrderSummaryTask.caclMaxDate(hotelTime, max);
        DynamicObjectCollection planeTime = QueryServiceHelper.query("er_planebill",
                "min(takeofftime) min,max(takeofftime) max", new QFilter[]{});
        min = OrderSummaryTask.caclMinDate(planeTime, min);
        max = OrderSummaryTask.caclMaxDate(planeTime, max);
        DynamicObjectCollection vehicleTime = QueryServiceHelper.query("er_vehiclebill",
                "min(usetime) min,max(usetime) max", new QFilter[]{});
        min = OrderSummaryTask.caclMinDate(vehicleTime, min);
        max = OrderSummaryTask.caclMaxDate(vehicleTime, max);
        //如果已有汇总记录,从该记录所在年的年初开始重新汇总
        if (!summary.isEmpty()) {
            Date lastSummaryEnd = summary.get(0).getDate("max");
            // An aggregate max over an empty table can return a row whose value is null, so the
            // start bound and the deletion are changed only when a date actually comes back.
            if (lastSummaryEnd != null) {
                min = TripBoardsUtil.converLocalDataToDate(TripBoardsUtil.convertDateToLocalDate(lastSummaryEnd).with(TemporalAdjusters.firstDayOfYear()));
                //删除该年的数据
                DeleteServiceHelper.delete("er_user_summary", new QFilter[]{new QFilter("summaryend", "=", lastSummaryEnd)});
            }
        }
        // Orders whose totalamount compares equal to this value are left out of every amount sum
        // and every unreimbursed-order list in the aggregators. In the vehicle aggregator they are
        // also left out of the use count.
        BigDecimal orderAmountInit = ConvertUtil.getOrderAmountInit();
        // 计算时间范围内的年份
        List<String> yearsBetween = OrderSummaryTask.getYearsBetween(TripBoardsUtil.convertDateToLocalDate(min), TripBoardsUtil.convertDateToLocalDate(max));
        // Filled only as a side effect of the four calls below; a user lands here when any
        // aggregator finishes at least one year for them without an exception.
        Set<Long> userIds = new HashSet<>(16);
        // All four calls must finish before the loop below, because the loop iterates over
        // userIds, and that set is only complete after the last one returns.
        Map<String, Map<String, Object>> planeMap = userPlaneDeal(yearsBetween, orderAmountInit, userIds);
        Map<String, Map<String, Object>> hotelMap = userHotelDeal(yearsBetween, orderAmountInit, userIds);
        Map<String, Map<String, Object>> trainMap = userTrainDeal(yearsBetween, orderAmountInit, userIds);
        Map<String, Map<String, Object>> vehicleMap = userVehicleDeal(yearsBetween, orderAmountInit, userIds);

        // 组装数据
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_user_summary");
        // Sized by user count only; the list ends with up to users × years entries.
        List<DynamicObject> userSummary = new ArrayList<>(userIds.size());
        // Every user is paired with every year, so a user with orders in only one year still gets
        // a record for each other year, with empty strings, zero counts and empty objects.
        for (Long userId : userIds) {
            for (String year : yearsBetween) {
                // This must match the "userId_year" keys the aggregators put into their return
                // maps, or every lookup below misses.
                String key = userId + "_" + year;
                try {
                    Map<String, Object> yearPlaneMap = planeMap.get(key);
                    Map<String, Object> yearHotelMap = hotelMap.get(key);
                    Map<String, Object> yearTrainMap = trainMap.get(key);
                    Map<String, Object> yearVehicleMap = vehicleMap.get(key);
                    // A missing key means that aggregator found no orders, or failed, for this
                    // user in this year; both cases choose the empty defaults below.
                    boolean planeIsNull = isNullMap(yearPlaneMap);
                    boolean hotelIsNull = isNullMap(yearHotelMap);
                    boolean trainIsNull = isNullMap(yearTrainMap);
                    boolean vehicleIsNull = isNullMap(yearVehicleMap);
                    //组装对象
                    DynamicObject dynamicObject = new DynamicObject(type);
                    dynamicObject.set("user", userId);
                    dynamicObject.set("summaryyear", year);
                    // December 31 of the record's year becomes summaryend, which the next run
                    // reads as its max and deletes by exact match.
                    dynamicObject.set("summaryend", TripBoardsUtil.converLocalDataToDate(LocalDate.of(Integer.parseInt(year), 12, 31)));
                    JSONObject json = new JSONObject();
                    // Each amount is a double sum from its aggregator, or an empty string when
                    // there is no data, so readers of summary_tag must accept both types.
                    json.put("planeAmount", planeIsNull ? "" : yearPlaneMap.get(userId + "_amount"));
                    json.put("hotelAmount", hotelIsNull ? "" : yearHotelMap.get(userId + "_amount"));
                    json.put("trainAmount", trainIsNull ? "" : yearTrainMap.get(userId + "_amount"));
                    json.put("vehicleAmount", vehicleIsNull ? "" : yearVehicleMap.get(userId + "_amount"));
                    JSONObject travelJson = new JSONObject();
                    // Only plane, hotel and train produce "_citycount" maps; the vehicle
                    // aggregator does not, so vehicle trips take no part in the city figures.
                    Map<String, Long> planeCityCountMap = planeIsNull ? new HashMap<>() : (Map<String, Long>) yearPlaneMap.get(userId + "_citycount");
                    Map<String, Long> hotelCityCountMap = hotelIsNull ? new HashMap<>() : (Map<String, Long>) yearHotelMap.get(userId + "_citycount");
                    Map<String, Long> trainCityCountMap = trainIsNull ? new HashMap<>() : (Map<String, Long>) yearTrainMap.get(userId + "_citycount");
                    //三种方式城市合集去重
                    Set<String> cityCountSet = new HashSet<>(16);
                    cityCountSet.addAll(planeCityCountMap.keySet());
                    cityCountSet.addAll(hotelCityCountMap.keySet());
                    cityCountSet.addAll(trainCityCountMap.keySet());
                    // Distinct cities across the three sources; for example, plane {A:2}, hotel
                    // {A:1, B:1} and train {} give 2.
                    travelJson.put("travelCityCount", cityCountSet.size());
                    //获取top5城市
                    Map<String, Long> combineMap = Stream.concat(planeCityCountMap.entrySet().stream(), hotelCityCountMap.entrySet().stream())
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Long::sum));
                    // Merges the third map into the first merge, summing counts for a shared city;
                    // with the example above the result is A:3, B:1.
                    Map<String, Long> secondCombineMap = Stream.concat(combineMap.entrySet().stream(), trainCityCountMap.entrySet().stream())
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Long::sum));
                    // Sorted by count, highest first, and cut to five. Cities with equal counts
                    // keep the iteration order of the merged map.
                    List<Map.Entry<String, Long>> topCity = secondCombineMap.entrySet().stream()
                            .sorted((e1, e2) -> Long.compare(e2.getValue(), e1.getValue()))
                            .limit(5)
                            .collect(Collectors.toList());
                    // The keys are joined with "、", giving "A、B" for the example above; with no
                    // cities the result is an empty string.
                    travelJson.put("topCity", StringUtils.join(topCity.stream().map(Map.Entry::getKey).collect(Collectors.toList()), "、"));
                    // Travel counts default to 0, but the amounts, airline and unreimbursed lists
                    // default to an empty string.
                    travelJson.put("planeTravelCount", planeIsNull ? 0 : yearPlaneMap.get(userId + "_travelCount"));
                    travelJson.put("trainTravelCount", trainIsNull ? 0 : yearTrainMap.get(userId + "_travelCount"));
                    // A comma-joined list of up to three airline names, built by userPlaneDeal.
                    travelJson.put("sittingAirLine", planeIsNull ? "" : yearPlaneMap.get(userId + "_airLine"));
                    json.put("travelSit", travelJson);
                    JSONObject planeJson = new JSONObject();
                    // When there is no plane data the "plane" entry stays an empty JSON object
                    // rather than holding zero-valued fields.
                    if (!planeIsNull) {
                        planeJson.put("day", yearPlaneMap.get(userId + "_inAdvDays"));
                        planeJson.put("discount", yearPlaneMap.get(userId + "_discountAvg"));
                        planeJson.put("change", yearPlaneMap.get(userId + "_changeCount"));
                        planeJson.put("refund", yearPlaneMap.get(userId + "_refundCount"));
                        planeJson.put("fullTicket", yearPlaneMap.get(userId + "_fullTicket"));
                    }
                    json.put("plane", planeJson);
                    JSONObject vehicleJson = new JSONObject();
                    // The vehicle fields follow the same rule. "vehicleFirstUse" and
                    // "vehicleLastUse" may still be absent, because the aggregator sets them only
                    // when a counted order exists.
                    if (!vehicleIsNull) {
                        vehicleJson.put("vehicleType", yearVehicleMap.get(userId + "_vehicleType"));
                        vehicleJson.put("useCount", yearVehicleMap.get(userId + "_useCount"));
                        vehicleJson.put("vehicleTotalDistance", yearVehicleMap.get(userId + "_totalDistance"));
                        vehicleJson.put("vehicleDistanceAvg", yearVehicleMap.get(userId + "_distanceavg"));
                        vehicleJson.put("vehicleFirstUse", yearVehicleMap.get(userId + "_firstuse"));
                        vehicleJson.put("vehicleLastUse", yearVehicleMap.get(userId + "_lastuse"));
                    }
                    json.put("vehicle", vehicleJson);

                    JSONObject notReimJson = new JSONObject();
                    // Each list holds "ordernum$orderdate$tripdate$amount" strings with both dates
                    // formatted yyyy-MM-dd; the trip date is takeoff, check-in, departure or use
                    // time, depending on the table.
                    notReimJson.put("plane", planeIsNull ? "" : yearPlaneMap.get(userId + "_plane"));
                    notReimJson.put("hotel", hotelIsNull ? "" : yearHotelMap.get(userId + "_hotel"));
                    notReimJson.put("train", trainIsNull ? "" : yearTrainMap.get(userId + "_train"));
                    notReimJson.put("vehicle", vehicleIsNull ? "" : yearVehicleMap.get(userId + "_vehicle"));
                    json.put("notReimOrders", notReimJson);
                    // The whole JSON tree is stored in this single field; every figure above lives
                    // only inside it.
                    dynamicObject.set("summary_tag", json);
                    dynamicObject.set("updatetime", new Date());
                    userSummary.add(dynamicObject);
                } catch (Exception ex) {
                    logger.error("构造用户汇总失败:" + key, ex);
                }
            }
        }
        // Every built record is saved in one call. This runs after the deletion above, so the
        // rebuilt year is replaced in that order.
        SaveServiceHelper.save(userSummary.toArray(new DynamicObject[0]));
    }

    /**
     * Treats a missing map and an empty map alike.
     */
    private boolean isNullMap(Map<String, Object> map) {
        return map == null || map.isEmpty();
    }


    /**
     * Queries er_vehiclebill one year at a time and groups the orders by passenger. For each
     * user-year it computes the total amount, amounts per vehicle type, the use count, the total
     * distance, the distance-to-cost ratio, the earliest and latest clock time of use and the
     * unreimbursed list. A user is added to userIds only after all of these succeed.
     */
    private static Map<String, Map<String, Object>> userVehicleDeal(List<String> yearsBetween, BigDecimal orderAmountInit, Set<Long> userIds) {
        Map<String, Map<String, Object>> returnMap = new HashMap<>(16);
        for (String year : yearsBetween) {
            LocalDate startDate = LocalDate.of(Integer.parseInt(year), 1, 1);
            LocalDate endDate = LocalDate.of(Integer.parseInt(year), 12, 31);
            // LocalTime.MIN and LocalTime.MAX make both bounds inclusive, covering the whole year
            // from midnight on January 1 to the last instant of December 31.
            QFilter timeFilter = new QFilter("usetime", ">=", startDate.atTime(LocalTime.MIN))
                    .and(new QFilter("usetime", "<=", endDate.atTime(LocalTime.MAX)));
            DynamicObjectCollection yearData = QueryServiceHelper.query("er_vehiclebill",
                    "orderstatus,vehicletype,totalamount,ordernum,isreimburse,ordertype,passeger,cityname,usetime,orderdate,distance,personalfee,servicefee",
                    new QFilter[]{timeFilter});
            // Years without orders add no keys, so the main loop falls back to its empty defaults
            // for them.
            if (yearData.isEmpty()) {
                continue;
            }
            Map<Long, List<DynamicObject>> userDataMap = yearData.stream()
                    .collect(Collectors.groupingBy(obj -> obj.getLong("passeger")));
            // The try is per user, so one user's bad row loses only that user's figures for this
            // year.
            userDataMap.forEach((userId, orders) -> {
                try {
                    Map<String, Object> userYearFigures = new HashMap<>(16);
                    // 个人金额
                    double totalAmountSum = orders.parallelStream().filter(obj -> obj.get(TOTAL_AMOUNT_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(orderAmountInit) != 0)
                            .mapToDouble(obj -> Double.parseDouble(obj.get(TOTAL_AMOUNT_KEY).toString())).sum();
                    // Amounts are summed as doubles from their string form; for example 12.5, a
                    // sentinel-valued order and 7.5 give 20.0.
                    userYearFigures.put(userId + "_amount", totalAmountSum);
                    //个人类别与金额
                    Map<String, List<DynamicObject>> vehicleTypeMap = orders.stream()
                            .collect(Collectors.groupingBy(obj -> obj.getString("vehicletype")));
                    // Maps each vehicletype value to its amount sum, skipping sentinel-valued
                    // orders; for example two type "1" orders of 10 and 20 give {"1": 30.0}.
                    Map<String, Object> vehicleTypeAmounts = new HashMap<>(16);
                    for (Map.Entry<String, List<DynamicObject>> entry : vehicleTypeMap.entrySet()) {
                        List<DynamicObject> value = entry.getValue();
                        String vehicleType = entry.getKey();
                        double sum = value.stream().filter(obj -> orderAmountInit.compareTo(obj.getBigDecimal(TOTAL_AMOUNT_KEY)) != 0)
                                .mapToDouble(obj -> Double.parseDouble(obj.get(TOTAL_AMOUNT_KEY).toString())).sum();
                        vehicleTypeAmounts.put(vehicleType, sum);
                    }
                    userYearFigures.put(userId + "_vehicleType", vehicleTypeAmounts);
                    //个人用车次数
                    List<DynamicObject> fitOrders = orders.stream().filter(obj -> !"Canceled".equals(obj.getString("orderstatus")) &&
                            obj.get(TOTAL_AMOUNT_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(orderAmountInit) != 0).collect(Collectors.toList());
                    // Only orders that are not "Canceled" and have a non-null, non-sentinel amount
                    // count. The same list feeds distance, the ratio and the clock times below.
                    long count = fitOrders.size();
                    userYearFigures.put(userId + "_useCount", count);
                    //用车总里程
                    double distanceSum = fitOrders.parallelStream().mapToDouble(obj -> Double.parseDouble(obj.get("distance").toString())).summaryStatistics().getSum();
                    // This total distance is also the numerator of the ratio below.
                    userYearFigures.put(userId + "_totalDistance", distanceSum);
                    //总里程与总费用之比
                    double sum = fitOrders.parallelStream()
                            .mapToDouble(obj -> Double.parseDouble(String.valueOf(obj.getBigDecimal(TOTAL_AMOUNT_KEY)
                                    .add(obj.getBigDecimal("personalfee").subtract(
                                            obj.getBigDecimal("servicefee")))))).summaryStatistics().getSum();
                    // Each order's cost is totalamount plus personalfee minus servicefee. A zero
                    // total stores the integer 0 instead of dividing, because BigDecimal.divide
                    // throws on a zero divisor.
                    if (sum == 0) {
                        userYearFigures.put(userId + "_distanceavg", 0);
                    } else {
                        BigDecimal totalAmount = BigDecimal.valueOf(sum);
                        BigDecimal totalDistance = BigDecimal.valueOf(distanceSum);
                        // Distance is divided by cost, not cost by distance, to two places
                        // HALF_UP; for example distance 30 and cost 60 give 0.50.
                        BigDecimal avgMilePrice = totalDistance.divide(totalAmount, 2, RoundingMode.HALF_UP);
                        userYearFigures.put(userId + "_distanceavg", avgMilePrice);
                    }
                    //最早最晚用车时间
                    List<Date> vehicleUseTime = fitOrders.stream().map(obj -> obj.getDate("usetime")).collect(Collectors.toList());
                    // Only the time of day is kept, so the min and max compare clock times across
                    // different days; uses at 08:15 on one day and 22:40 on another give 08:15
                    // first and 22:40 last.
                    List<LocalTime> timeList = new ArrayList<>(16);
                    for (Date date : vehicleUseTime) {
                        LocalDateTime localDateTime = TripBoardsUtil.convertDateToLocalDateTime(date);
                        timeList.add(localDateTime.toLocalTime());
                    }
                    // With no counted orders both keys are left out, not set to a default.
                    if (!timeList.isEmpty()) {
                        userYearFigures.put(userId + "_firstuse", DATE_TIME_FORMATTER.format(Collections.min(timeList)));
                        userYearFigures.put(userId + "_lastuse", DATE_TIME_FORMATTER.format(Collections.max(timeList)));
                    }
                    //未报销订单
                    List<String> notReimOrders = orders.stream().filter(obj -> !obj.getBoolean("isreimburse") &&
                            obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(orderAmountInit) != 0 && "1".equals(obj.getString("vehicletype")))
                            .map(obj -> obj.getString("ordernum") + "$" + DATE_FORMATTER.format(TripBoardsUtil.convertDateToLocalDate(obj.getDate("orderdate"))) +
                                    "$" + DATE_FORMATTER.format(TripBoardsUtil.convertDateToLocalDate(obj.getDate("usetime"))) + "$" + obj.getBigDecimal(TOTAL_AMOUNT_KEY))
                            .collect(Collectors.toList());
                    // Unlike the other aggregators, only orders with vehicletype "1" enter this
                    // unreimbursed list.
                    userYearFigures.put(userId + "_vehicle", notReimOrders);
                    returnMap.put(userId + "_" + year, userYearFigures);
                    // Added last, so a user whose figures threw an exception is not added to
                    // userIds by this year.
                    userIds.add(userId);
                } catch (Exception ex) {
                    logger.error("个人用车汇总失败:", ex);
                }
            });
        }
        return returnMap;
    }

    /**
     * Queries er_trainbill by departure year and groups by passenger. It produces the amount,
     * arrival-city counts, the trip count and the unreimbursed list.
     */
    private static Map<String, Map<String, Object>> userTrainDeal(List<String> yearsBetween, BigDecimal orderAmountInit, Set<Long> userIds) {
        Map<String, Map<String, Object>> returnMap = new HashMap<>(16);
        for (String year : yearsBetween) {
            LocalDate startDate = LocalDate.of(Integer.parseInt(year), 1, 1);
            LocalDate endDate = LocalDate.of(Integer.parseInt(year), 12, 31);
            QFilter timeFilter = new QFilter("departtime", ">=", startDate.atTime(LocalTime.MIN))
                    .and(new QFilter("departtime", "<=", endDate.atTime(LocalTime.MAX)));
            DynamicObjectCollection yearData = QueryServiceHelper.query("er_trainbill",
                    "parentordernum,totalamount,ordernum,isreimburse,ordertype,passeger,arrivecity,departtime,orderdate",
                    new QFilter[]{timeFilter});
            if (yearData.isEmpty()) {
                continue;
            }
            Map<Long, List<DynamicObject>> userDataMap = yearData.stream()
                    .collect(Collectors.groupingBy(obj -> obj.getLong("passeger")));

            userDataMap.forEach((userId, orders) -> {
                try {
                    Map<String, Object> userYearFigures = new HashMap<>(16);
                    // 个人金额
                    double totalAmountSum = orders.parallelStream().filter(obj -> obj.get(TOTAL_AMOUNT_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(orderAmountInit) != 0)
                            .mapToDouble(obj -> Double.parseDouble(obj.get(TOTAL_AMOUNT_KEY).toString())).sum();
                    userYearFigures.put(userId + "_amount", totalAmountSum);
                    //个人出行城市次数
                    Map<String, Long> cityCountMap = orders.stream().
                            filter(obj -> ("O".equals(obj.getString("ordertype")) || "G".equals(obj.getString("ordertype"))) && StringUtils.isNotEmpty(obj.getString("arrivecity")))
                            .collect(Collectors.groupingBy(obj -> obj.getString("arrivecity"), Collectors.counting()));
                    // Counts arrivals per city for ordertype "O" and "G" orders with a non-empty
                    // arrivecity.
                    userYearFigures.put(userId + "_citycount", cityCountMap);
                    //个人出行次数
                    List<DynamicObject> originOrder = orders.stream().filter(obj -> obj.getDate("departtime").before(new Date()) && "O".equals(obj.getString("ordertype"))).collect(Collectors.toList());
                    // Holds the numbers of "T" and "G" orders already departed; an original order
                    // whose number appears as their parentordernum is dropped next.
                    List<String> changeAndRefundOrder = orders.stream().filter(obj -> obj.getDate("departtime").before(new Date()) && ("T".equals(obj.getString("ordertype")) || "G".equals(obj.getString("ordertype")))).map(obj -> obj.getString("ordernum")).collect(Collectors.toList());
                    // An original that was changed is counted through its change order, and one
                    // that was refunded is not counted.
                    originOrder.removeIf(obj -> changeAndRefundOrder.contains(obj.getString("parentordernum")));

                    List<DynamicObject> changeOrder = orders.stream().filter(obj -> obj.getDate("departtime").before(new Date()) && "G".equals(obj.getString("ordertype"))).collect(Collectors.toList());
                    List<String> refundOrder = orders.stream().filter(obj -> obj.getDate("departtime").before(new Date()) && "T".equals(obj.getString("ordertype"))).map(obj -> obj.getString("ordernum")).collect(Collectors.toList());
                    // A change order that was later refunded is dropped as well. For example, O1
                    // with change G1 (parent O1) and refund T1 (parent G1) counts 0, while a lone
                    // departed O2 counts 1.
                    changeOrder.removeIf(obj -> refundOrder.contains(obj.getString("parentordernum")));

                    // The trip count covers only departure times before now, so trips booked for
                    // later in the current year are not counted yet.
                    userYearFigures.put(userId + "_travelCount", changeOrder.size() + originOrder.size());
                    //个人未报销订单
                    List<String> notReimOrders = orders.stream().filter(obj -> !obj.getBoolean("isreimburse") &&
                            obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(orderAmountInit) != 0)
                            .map(obj -> obj.getString("ordernum") + "$" + DATE_FORMATTER.format(TripBoardsUtil.convertDateToLocalDate(obj.getDate("orderdate"))) + "$" +
                                    DATE_FORMATTER.format(TripBoardsUtil.convertDateToLocalDate(obj.getDate("departtime"))) + "$" + obj.getBigDecimal(TOTAL_AMOUNT_KEY))
                            .collect(Collectors.toList());
                    userYearFigures.put(userId + "_train", notReimOrders);
                    returnMap.put(userId + "_" + year, userYearFigures);
                    userIds.add(userId);
                } catch (Exception ex) {
                    logger.error("个人火车汇总失败:", ex);
                }
            });
        }
        return returnMap;
    }

    /**
     * Queries er_hotelbill by check-in year and groups by sourcetravelerid. It produces the
     * amount, check-in city counts and the unreimbursed list, with no trip count.
     */
    private static Map<String, Map<String, Object>> userHotelDeal(List<String> yearsBetween, BigDecimal orderAmountInit, Set<Long> userIds) {
        Map<String, Map<String, Object>> returnMap = new HashMap<>(16);
        for (String year : yearsBetween) {
            LocalDate startDate = LocalDate.of(Integer.parseInt(year), 1, 1);
            LocalDate endDate = LocalDate.of(Integer.parseInt(year), 12, 31);
            QFilter timeFilter = new QFilter("checkindate", ">=", startDate.atTime(LocalTime.MIN))
                    .and(new QFilter("checkindate", "<=", endDate.atTime(LocalTime.MAX)));
            DynamicObjectCollection yearData = QueryServiceHelper.query("er_hotelbill",
                    "totalamount,ordernum,isreimburse,ordertype,sourcetravelerid,cityname,checkindate,orderdate",
                    new QFilter[]{timeFilter});
            if (yearData.isEmpty()) {
                continue;
            }
            Map<Long, List<DynamicObject>> userDataMap = yearData.stream()
                    .collect(Collectors.groupingBy(obj -> obj.getLong("sourcetravelerid")));
            userDataMap.forEach((userId, orders) -> {
                try {
                    Map<String, Object> userYearFigures = new HashMap<>(16);
                    // 个人金额
                    double totalAmountSum = orders.parallelStream().filter(obj -> obj.get(TOTAL_AMOUNT_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(orderAmountInit) != 0)
                            .mapToDouble(obj -> Double.parseDouble(obj.get(TOTAL_AMOUNT_KEY).toString())).sum();
                    userYearFigures.put(userId + "_amount", totalAmountSum);
                    //个人酒店入住城市次数
                    Map<String, Long> cityCountMap = orders.stream().filter(obj -> "O".equals(obj.getString("ordertype")) &&
                            StringUtils.isNotEmpty(obj.getString("cityname")))
                            .collect(Collectors.groupingBy(obj -> obj.getString("cityname"), Collectors.counting()));
                    // Only ordertype "O" orders with a non-empty cityname are counted per city.
                    userYearFigures.put(userId + "_citycount", cityCountMap);
                    //个人未报销订单
                    List<String> notReimOrders = orders.stream().filter(obj -> !obj.getBoolean("isreimburse") &&
                            obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(orderAmountInit) != 0)
                            .map(obj -> obj.getString("ordernum") + "$" + DATE_FORMATTER.format(TripBoardsUtil.convertDateToLocalDate(obj.getDate("orderdate"))) + "$" +
                                    DATE_FORMATTER.format(TripBoardsUtil.convertDateToLocalDate(obj.getDate("checkindate"))) + "$" + obj.getBigDecimal(TOTAL_AMOUNT_KEY))
                            .collect(Collectors.toList());
                    userYearFigures.put(userId + "_hotel", notReimOrders);
                    returnMap.put(userId + "_" + year, userYearFigures);
                    userIds.add(userId);
                } catch (Exception ex) {
                    logger.error("个人酒店汇总失败:", ex);
                }
            });
        }
        return returnMap;
    }

    /**
     * Queries er_planebill by takeoff year and groups by sourcetravelerid. It produces the amount,
     * destination-city counts, the trip count, the top airlines, the average booking lead time,
     * the average discount, change and refund counts, the full-fare count and the unreimbursed
     * list.
     */
    private static Map<String, Map<String, Object>> userPlaneDeal(List<String> yearsBetween, BigDecimal orderAmountInit, Set<Long> userIds) {
        Map<String, Map<String, Object>> returnMap = new HashMap<>(16);
        // The ticket statuses that qualify an order for city counts, lead time, discount and
        // full-fare figures.
        List<String> ticketStatusList = Arrays.asList("USED", "UNUSED", "CHANGED");
        for (String year : yearsBetween) {
            LocalDate startDate = LocalDate.of(Integer.parseInt(year), 1, 1);
            LocalDate endDate = LocalDate.of(Integer.parseInt(year), 12, 31);
            DynamicObjectCollection yearData = QueryServiceHelper.query("er_planebill",
                    "server,parentordernum,totalamount,sourcetravelerid,ordertype,airlinename,ticketstatus,ordernum,isreimburse,orderdate,tocityname,discount,takeofftime",
                    new QFilter[]{new QFilter("takeofftime", ">=", startDate.atTime(LocalTime.MIN)), new QFilter("takeofftime", "<=", endDate.atTime(LocalTime.MAX))});
            if (yearData.isEmpty()) {
                continue;
            }
            Map<Long, List<DynamicObject>> userDataMap = yearData.stream()
                    .collect(Collectors.groupingBy(obj -> obj.getLong("sourcetravelerid")));
            userDataMap.forEach((userId, orders) -> {
                try {
                    Map<String, Object> userYearFigures = new HashMap<>(16);
                    // 个人金额
                    double totalAmountSum = orders.parallelStream().filter(obj -> obj.get(TOTAL_AMOUNT_KEY) != null && obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(orderAmountInit) != 0)
                            .mapToDouble(obj -> Double.parseDouble(obj.get(TOTAL_AMOUNT_KEY).toString())).sum();
                    userYearFigures.put(userId + "_amount", totalAmountSum);
                    //个人出行城市次数
                    Map<String, Long> cityCountMap = orders.stream().
                            filter(obj -> ticketStatusList.contains(obj.getString("ticketstatus")) && StringUtils.isNotEmpty(obj.getString("tocityname")))
                            .collect(Collectors.groupingBy(obj -> obj.getString("tocityname"), Collectors.counting()));
                    // Destinations are counted by tocityname for orders whose ticketstatus is in
                    // the list above.
                    userYearFigures.put(userId + "_citycount", cityCountMap);
                    //个人出行次数,个人常坐航空公司
                    List<DynamicObject> originOrder = orders.stream().filter(obj -> obj.getDate("takeofftime").before(new Date()) && "O".equals(obj.getString("ordertype"))).collect(Collectors.toList());
                    List<String> changeAndRefundOrder = orders.stream().filter(obj -> obj.getDate("takeofftime").before(new Date()) && ("T".equals(obj.getString("ordertype")) || "G".equals(obj.getString("ordertype")))).map(obj -> obj.getString("ordernum")).collect(Collectors.toList());
                    originOrder.removeIf(obj -> changeAndRefundOrder.contains(obj.getString("parentordernum")));

                    List<DynamicObject> changeOrder = orders.stream().filter(obj -> obj.getDate("takeofftime").before(new Date()) && "G".equals(obj.getString("ordertype"))).collect(Collectors.toList());
                    List<String> refundOrder = orders.stream().filter(obj -> obj.getDate("takeofftime").before(new Date()) && "T".equals(obj.getString("ordertype"))).map(obj -> obj.getString("ordernum")).collect(Collectors.toList());
                    changeOrder.removeIf(obj -> refundOrder.contains(obj.getString("parentordernum")));

                    // The trip count uses the same original, change and refund pairing by
                    // parentordernum as the train aggregator.
                    userYearFigures.put(userId + "_travelCount", changeOrder.size() + originOrder.size());

                    // originOrder is changed here to hold the remaining departed originals plus
                    // the remaining changes, so it must run after the trip count above has been
                    // read.
                    originOrder.addAll(changeOrder);
                    Map<String, Long> airLineCount = originOrder.stream().filter(obj -> StringUtils.isNotEmpty(obj.getString("airlinename")))
                            .collect(Collectors.groupingBy(obj -> obj.getString("airlinename"), Collectors.counting()));
                    // The three airlines with the most counted trips, highest first; airlines with
                    // equal counts keep the map's iteration order.
                    List<String> top3AirLine = airLineCount.entrySet().stream()
                            .sorted((e1, e2) -> Long.compare(e2.getValue(), e1.getValue()))
                            .limit(3)
                            .collect(Collectors.toList()).stream().map(Map.Entry::getKey).collect(Collectors.toList());

                    userYearFigures.put(userId + "_airLine", StringUtils.join(top3AirLine, ","));
                    //平均提前天数
                    List<DynamicObject> fitOrders = orders.stream().filter(obj -> ticketStatusList.contains(obj.getString("ticketstatus")) && !"T".equals(obj.getString("ordertype"))).collect(Collectors.toList());
                    // The lead-time average covers fitOrders: orders with a listed status that are
                    // not refunds ("T").
                    double totalDays = 0;
                    for (DynamicObject order : fitOrders) {
                        double days = PlaneSummary.calculateAdvanceBookingDays(order.getDate("orderdate"), order.getDate("takeofftime"));
                        totalDays = Double.sum(totalDays, days);
                    }
                    // The average is taken to two places HALF_UP, for example lead times of 2, 5
                    // and 7 days give 4.67; with no qualifying orders the integer 0 is stored
                    // instead.
                    userYearFigures.put(userId + "_inAdvDays", fitOrders.isEmpty() ? 0 : new BigDecimal(totalDays).divide(new BigDecimal(fitOrders.size()), 2, RoundingMode.HALF_UP));
                    //平均折扣
                    BigDecimal totalDiscount = BigDecimal.ZERO;
                    // A missing discount is read with a BigDecimal.ZERO default, so it lowers the
                    // average rather than being skipped.
                    for (DynamicObject fitOrder : fitOrders) {
                        BigDecimal disCount = TripBoardsUtil.getValue(fitOrder, "discount", BigDecimal.ZERO, BigDecimal::new);
                        totalDiscount = totalDiscount.add(disCount);
                    }
                    // This is the mean discount to two places, for example 0.8, 1 and 0.6 give
                    // 0.80. Change and refund counts below, unlike the trip count, include every
                    // order in the year regardless of takeoff time.
                    userYearFigures.put(userId + "_discountAvg", fitOrders.isEmpty() ? 0 : totalDiscount.divide(new BigDecimal(fitOrders.size()), 2, RoundingMode.HALF_UP));
                    //个人改签次数
                    userYearFigures.put(userId + "_changeCount", orders.stream().filter(obj -> "G".equals(obj.getString("ordertype"))).count());
                    //个人退票次数
                    userYearFigures.put(userId + "_refundCount", orders.stream().filter(obj -> "T".equals(obj.getString("ordertype"))).count());
                    //全价票数量
                    int fullTicketCount = 0;
                    // Discounts of 1 or less are read as fractions and scaled by 100 before being
                    // compared with 100, so 1 and 100 both count as full fare and 0.85 does not;
                    // compareTo makes 100.00 equal 100.
                    for (DynamicObject fitOrder : fitOrders) {
                        BigDecimal ticketDiscount = fitOrder.getBigDecimal("discount");
                        if (ticketDiscount.compareTo(BigDecimal.ONE) <= 0) {
                            ticketDiscount = ticketDiscount.multiply(new BigDecimal(100));
                        }
                        if (new BigDecimal("100").compareTo(ticketDiscount) == 0) {
                            fullTicketCount++;
                        }
                    }
                    // The full-fare count is stored as an int; the change and refund counts above
                    // are longs.
                    userYearFigures.put(userId + "_fullTicket", fullTicketCount);
                    //个人未报销订单
                    List<String> notReimOrders = orders.stream().filter(obj -> !obj.getBoolean("isreimburse") &&
                            obj.getBigDecimal(TOTAL_AMOUNT_KEY).compareTo(orderAmountInit) != 0)
                            .map(obj -> obj.getString("ordernum") + "$" + DATE_FORMATTER.format(TripBoardsUtil.convertDateToLocalDate(obj.getDate("orderdate"))) + "$" +
                                    DATE_FORMATTER.format(TripBoardsUtil.convertDateToLocalDate(obj.getDate("takeofftime"))) + "$" + obj.getBigDecimal(TOTAL_AMOUNT_KEY))
                            .collect(Collectors.toList());
                    userYearFigures.put(userId + "_plane", notReimOrders);
                    returnMap.put(userId + "_" + year, userYearFigures);
                    userIds.add(userId);
                } catch (Exception ex) {
                    logger.error("个人机票汇总失败:", ex);
                }
            });
        }
        return returnMap;
    }

    /**
     * Formats the dates in every unreimbursed-order string; as a static field it is set up at
     * class initialisation, before any method runs.
     */
    private final static DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Hour and minute only, used for the vehicle first and last use times.
     */
    private final static DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm");


}
