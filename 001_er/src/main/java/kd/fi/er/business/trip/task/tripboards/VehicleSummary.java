/*
 * Rebuilds the monthly ride summary rows for companies and departments from the vehicle bills. It
 * uses the same window, delete and range loop as the train summary, but is keyed on use time. In
 * each range, bills are grouped by company and by department. vehicleDataCount then splits every
 * org group again by vehicle type, so one row is saved per range, org and vehicle type. Each row
 * carries the totals, the v_avmile_price value and the active people. It also holds the passenger
 * ids and a JSON list of per-order records, each with a distance band from getMileageRange.
 */
package kd.fi.er.business.trip.task.tripboards;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.fi.er.formplugin.web.tripboards.model.DateRange;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.VehicleDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * @Description 用车报表统计 且汇总数据到er_vehicle_summary
 */
public class VehicleSummary {

    private static final Log logger = LogFactory.getLog(VehicleSummary.class);

    /**
     * Field separator for the per-order record strings stored in otherdatasummary_tag; changing it
     * changes the stored text format.
     */
    private static final String SPLIT = "$";

    /**
     * Exceptions anywhere in the run are logged here and not rethrown.
     */
    public void vehicleSummary() {
        try {
            // The latest stored summaryend; when present, only the months from three before it
            // onward are rebuilt.
            DynamicObjectCollection summary = QueryServiceHelper.query("er_vehicle_summary", "max(summaryend) max", new QFilter[0]);
            Date min = new Date();
            Date max = new Date();
            // The earliest and latest use time across all vehicle bills; max remains the upper
            // bound of the window in every case.
            DynamicObjectCollection vehicleDatas = QueryServiceHelper.query("er_vehiclebill", "min(usetime) min,max(usetime) max", new QFilter[0]);
            if (!vehicleDatas.isEmpty()) {
                min = vehicleDatas.get(0).getDate("min");
                max = vehicleDatas.get(0).getDate("max");
            }
            if (!summary.isEmpty()) {
                Date lastSummaryEnd = summary.get(0).getDate("max");
                if (lastSummaryEnd != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(lastSummaryEnd);
                    // Steps back three months from the last stored end so recent months are
                    // recomputed; for example, an end in month 9 gives a start in month 6.
                    calendar.add(Calendar.MONTH, -3);
                    min = calendar.getTime();
                    // 清理相关数据
                    LocalDate localDateMin = TripBoardsUtil.convertDateToLocalDate(min).with(TemporalAdjusters.firstDayOfMonth());
                    // Deletes only the summaries lying wholly between day 1 of the shifted month
                    // and the last day of max's month, so the ranges rebuilt below replace them.
                    DeleteServiceHelper.delete("er_vehicle_summary", new QFilter[]{new QFilter("summaryend", "<=", TripBoardsUtil.convertDateToLocalDate(max).with(TemporalAdjusters.lastDayOfMonth())), new QFilter("summarystart", ">=", localDateMin)});
                    // min becomes that month start, keeping the rebuilt ranges aligned with the
                    // deleted window.
                    min = TripBoardsUtil.converLocalDataToDate(localDateMin);
                }
            }
            // Each range from this split is queried and summarised separately.
            List<DateRange> dateRanges = OrderSummaryTask.getDateRanges(min, max);
            VehicleDataProcessHandle dataProcessHandle = new VehicleDataProcessHandle();
            MainEntityType type = EntityMetadataCache.getDataEntityType("er_vehicle_summary");
            for (DateRange dateRange : dateRanges) {
                // The use-time bounds are inclusive; a SQL comparison also excludes bills with no
                // use time, which the record loop relies on when it converts usetime.
                QFilter timeFilter = new QFilter("usetime", ">=", dateRange.getStartTime()).and(new QFilter("usetime", "<=", dateRange.getEndTime()));
                // Every field read later, by the handle or by the record string, must be listed in
                // this select.
                DynamicObjectCollection vehicleBillDatas = QueryServiceHelper.query("er_vehiclebill", "orderdate,isreimburse,totalamount,servicefee,expcommitcomnum,expcommitdepnum,passeger,vehicletype,orderstatus,distance,usetime,id,ordertype,parentordernum,ordernum,cityname,passegername", new QFilter[]{timeFilter});

                if (vehicleBillDatas.isEmpty()) continue;
                // The same bills are grouped twice, once by company and once by department, so
                // each bill counts once at each org level.
                Map<Long, List<DynamicObject>> comGroup = vehicleBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("expcommitcomnum")));
                Map<Long, List<DynamicObject>> depGroup = vehicleBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("expcommitdepnum")));
                // 公司级别统计
                vehicleDataCount(dateRange, comGroup, dataProcessHandle, type, "company");
                // 部门级别统计
                vehicleDataCount(dateRange, depGroup, dataProcessHandle, type, "dept");
            }
        } catch (Exception ex) {
            logger.error("vehicleSummary 报错", ex);
        }
    }

    /**
     * Builds one er_vehicle_summary entity per org id and vehicle type, then saves every entity of
     * this range and org level in one batch.
     */
    private void vehicleDataCount(DateRange dateRange, Map<Long, List<DynamicObject>> groupData, VehicleDataProcessHandle dataProcessHandle, MainEntityType type, String orgType) {
        // Shared by both nested parallel loops; every add goes through the synchronized block
        // below.
        List<DynamicObject> needAdd = Lists.newArrayListWithCapacity(16);

        // Read once and applied through PlaneSummary.compareAndSet to each order's amount.
        BigDecimal orderAmountInit = ConvertUtil.getOrderAmountInit();
        groupData.entrySet().parallelStream().forEach(entry -> {
            Long orgId = entry.getKey();
            List<DynamicObject> group = entry.getValue();
            // An exception in any vehicle-type subgroup leaves the inner forEach and lands in the
            // catch below. Rows that other subgroups of that org had already added stay in needAdd
            // and are still saved.
            try {
                //车型分组
                Map<Long, List<DynamicObject>> vehicleGroup = group.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("vehicletype")));
                // Each vehicle-type subgroup becomes its own summary row. It runs in parallel with
                // its own result map, so subgroups share no state except needAdd.
                vehicleGroup.entrySet().parallelStream().forEach(vehicleTypeEntry -> {
                    HashMap<String, Object> resultMap = new HashMap<>(16);
                    List<DynamicObject> value = vehicleTypeEntry.getValue();
                    // Fills resultMap for this subgroup only; the keys read below come from it.
                    dataProcessHandle.dataDeal(resultMap, value, Boolean.FALSE);
                    Set<Long> travelUserIdSet = value.parallelStream().filter(obj -> obj.get("passeger") != null).map(obj -> obj.getLong("passeger")).collect(Collectors.toSet());
                    DynamicObject dynamicObject = new DynamicObject(type);
                    dynamicObject.set("orgtype", orgType);
                    Object avgMilePrice = resultMap.getOrDefault("v_avmile_price", BigDecimal.ZERO);
                    // Zero replaces both a null and the text "-" in resultMap; any other value is
                    // stored as given.
                    dynamicObject.set("summaryavmileprice", avgMilePrice == null ? BigDecimal.ZERO : "-".equals(avgMilePrice.toString()) ? BigDecimal.ZERO : avgMilePrice);
                    // The amount is computed by TripBoardsUtil.getTotalamount over the subgroup,
                    // not taken from resultMap.
                    dynamicObject.set("summaryamount", TripBoardsUtil.getTotalamount(value));
                    // A missing or null order count is stored as the integer 0.
                    dynamicObject.set("ordernums", resultMap.get("v_order_nums") == null ? 0 : resultMap.get("v_order_nums"));
                    dynamicObject.set("summaryactivepeople", resultMap.getOrDefault("v_active_people", BigDecimal.ZERO) == null ? BigDecimal.ZERO : resultMap.getOrDefault("v_active_people", BigDecimal.ZERO));
                    dynamicObject.set("orgid", orgId);
                    // The bounds are widened to the first day of the range's start month and the
                    // last day of its end month.
                    dynamicObject.set("summarystart", TripBoardsUtil.converLocalDataToDate(dateRange.getStart().with(TemporalAdjusters.firstDayOfMonth())));
                    dynamicObject.set("summaryend", TripBoardsUtil.converLocalDataToDate(dateRange.getEnd().with(TemporalAdjusters.lastDayOfMonth())));

                    // The vehicle type key ties the row to its subgroup, since one org now yields
                    // several rows per range.
                    dynamicObject.set("vehicletype", vehicleTypeEntry.getKey());
                    // Set order is unspecified, so the order of ids in the comma-joined tag can
                    // vary between runs.
                    List<String> collect = travelUserIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                    dynamicObject.set("traveluser_tag", String.join(",", collect));
                    // 其他数据
                    JSONObject dataJson = new JSONObject();
                    JSONArray orderNums = new JSONArray();
                    // One record per order, with fifteen fields in a fixed order: id, amount,
                    // distance band, use time, parent order number, order type, passenger name,
                    // order number, city, passenger id, distance, reimbursed flag, order date,
                    // vehicle type, order status.
                    for (DynamicObject order : value) {
                        long id = order.getLong("id");
                        // The text fields pass an empty string as their default, and the passenger
                        // id passes 0.
                        String parentOrderNum = TripBoardsUtil.getValue(order, "parentordernum", "", String::new);
                        String orderType = TripBoardsUtil.getValue(order, "ordertype", "", String::new);
                        String passegerName = TripBoardsUtil.getValue(order, "passegername", "", String::new);
                        String orderNum = TripBoardsUtil.getValue(order, "ordernum", "", String::new);
                        String cityName = TripBoardsUtil.getValue(order, "cityname", "", String::new);
                        long passeger = TripBoardsUtil.getValue(order, "passeger", 0L, Long::new);
                        Date usetime = order.getDate("usetime");
                        // Use time is read in the server's default time zone and written with
                        // seconds, unlike the day-only order date.
                        LocalDateTime localDateTime = usetime.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
                        BigDecimal totalamount = TripBoardsUtil.getValue(order, "totalamount", BigDecimal.ZERO, BigDecimal::new);
                        totalamount = PlaneSummary.compareAndSet(totalamount, orderAmountInit);
                        // Distance defaults to zero and is written twice, as the band and as the
                        // raw value.
                        BigDecimal distanceCount = TripBoardsUtil.getValue(order, "distance", BigDecimal.ZERO, BigDecimal::new);
                        LocalDate localDate = TripBoardsUtil.convertDateToLocalDate(order.getDate("orderdate"));
                        String mileageRange = getMileageRange(distanceCount);
                        orderNums.add(id + SPLIT + totalamount + SPLIT + mileageRange + SPLIT + DATE_TIME_FORMATTER.format(localDateTime) + SPLIT + parentOrderNum + SPLIT + orderType + SPLIT + passegerName + SPLIT + orderNum + SPLIT + cityName + SPLIT + passeger + SPLIT + distanceCount + SPLIT + order.get("isreimburse") + SPLIT + DATE_FORMATTER.format(localDate) + SPLIT + order.getString("vehicletype") + SPLIT + order.getString("orderstatus"));
                    }
                    dataJson.put("orderNumsAndAmount", orderNums);
                    dynamicObject.set("otherdatasummary_tag", dataJson);
                    // Guards the shared list, because ArrayList does not support concurrent adds
                    // from the parallel streams.
                    synchronized (needAdd) {
                        needAdd.add(dynamicObject);
                    }
                });
            } catch (Exception ex) {
                logger.error("vehicle报错", ex);
            }
        });
        // A single save writes every row collected for this range and org level.
        if (!needAdd.isEmpty()) {
            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Maps a distance to a five-unit band label, collapsing 70 and above to 70+. The quotient is
     * truncated toward zero: 12.3 gives 2.46, then 2, then 10, so 10-15. Exactly 15 gives 15-20,
     * and 69.9 gives 65-70. A negative value such as -7 truncates to -1 and yields -5-0.
     */
    public static String getMileageRange(BigDecimal mileage) {
        BigDecimal seventy = new BigDecimal("70");
        BigDecimal five = new BigDecimal("5");
        if (mileage.compareTo(seventy) >= 0) {
            return "70+";
        }
        int lowerBound = mileage.divide(five, 0, RoundingMode.DOWN).intValue() * 5;
        int upperBound = lowerBound + 5;
        return lowerBound + "-" + upperBound;
    }

    /**
     * Use time keeps the time of day; order dates use the day-only pattern below.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
}
