/*
 * Builds flight-ticket summaries for each company and each department from er_planebill records
 * and saves them as er_plane_summary rows. getResult first picks the span of takeoff times to
 * process and deletes existing summary rows inside the span being redone. It also returns the date
 * ranges, a PlaneDataProcessHandle and the summary entity type. planeSummary queries the bills for
 * each range, groups them by committing company and by committing department, and hands each
 * grouping to planeDataCount. planeDataCount builds one summary object per group in parallel, adds
 * totals, discount sums and JSON blocks, and saves all of them in one batch.
 */
package kd.fi.er.business.trip.task.tripboards;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import kd.fi.er.formplugin.web.tripboards.tripindex.DataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.PlaneDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * @ClassName PlaneSummary
 * @Description 机票汇总
 */
public class PlaneSummary  {
    private static Log logger = LogFactory.getLog(PlaneSummary.class);
    /**
     * Separator between the fields of each per-order string stored under orderNumsAndAmount, so
     * the field order built below is the layout of that string.
     */
    private static final String SPLIT = "$";

    /**
     * Any exception stops the remaining ranges and is only logged, not rethrown; ranges saved
     * earlier in the loop keep their rows.
     */
    public void planeSummary(){
        try {
            Result result = getResult();
            for (DateRange dateRange : result.dateRanges) {
                // Both bounds are inclusive, so a flight taking off exactly at the range start or
                // end is counted in this range.
                QFilter timeFilter = new QFilter("takeofftime", ">=", dateRange.getStartTime())
                        .and(new QFilter("takeofftime", "<=", dateRange.getEndTime()));
                //所有机票数据
                DynamicObjectCollection planeBillDatas = QueryServiceHelper.query("er_planebill",
                        "isreimburse,parentordernum,server,totalamount,servicefee,endorsementamount,refundamount,expcommitcomnum,expcommitdepnum,ticketstatus,discount,sourcetravelerid,fromcityname,tocityname,takeofftime,ordertype,orderdate,airlinename,sourcetravelerid.name,ordernum,id",
                        new QFilter[]{timeFilter});
                // A range with no bills writes no summary rows at all, rather than rows holding
                // zeros.
                if (planeBillDatas.isEmpty()) {
                    continue;
                }
                // Each bill lands in exactly one company group and one department group, so it is
                // summarised twice: once per grouping, with orgtype telling the rows apart.
                Map<Long, List<DynamicObject>> comGroup = planeBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("expcommitcomnum")));
                Map<Long, List<DynamicObject>> depGroup = planeBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("expcommitdepnum")));

                // Filled with every order number of the range after the company pass and then
                // handed to the department pass; the company pass receives it still empty.
                List<String> alreadyCalcOrder = new ArrayList<>(16);
                // The cast holds because getResult always creates a PlaneDataProcessHandle.
                planeDataCount(dateRange, comGroup, (PlaneDataProcessHandle) result.dataProcessHandle,result.type, "company",alreadyCalcOrder);
                for (Map.Entry<Long, List<DynamicObject>> entry : comGroup.entrySet()){
                    alreadyCalcOrder.addAll(entry.getValue().stream().map(dynamicObject -> dynamicObject.getString("ordernum")).collect(Collectors.toList()));
                }
                planeDataCount(dateRange, depGroup, (PlaneDataProcessHandle) result.dataProcessHandle,result.type, "dept",alreadyCalcOrder);

            }
        } catch (Exception ex){
            logger.error("planeSummary 报错",ex);
        }
    }

    /**
     * Groups run on a parallel stream and write to shared state only through the synchronized
     * needAdd. A group that throws is logged and left out while the other groups still save, and
     * the whole batch is saved once at the end.
     */
    private static void planeDataCount(DateRange dateRange, Map<Long, List<DynamicObject>> groupData, PlaneDataProcessHandle dataProcessHandle, MainEntityType type, String orgType,List<String> alreadyCalcOrder) {
        List<DynamicObject> needAdd = Lists.newArrayList();
        // These statuses select bills for the full-price ticket list; the discount sum below uses
        // only UNUSED and USED.
        List<String> ticketStatus = Arrays.asList(new String[]{"USED", "UNUSED", "CHANGED"});
        // Bills whose totalamount equals this value are treated as having no amount. They are left
        // out of the discount sum, the change/refund counts and the full-price list, and their
        // amounts are written as zero in the per-order strings.
        BigDecimal orderAmountInit = ConvertUtil.getOrderAmountInit();
        groupData.entrySet().parallelStream().forEach(entry ->{
            //机票订单分组
            Long orgId = entry.getKey();
            List<DynamicObject> group = entry.getValue();
            //执行机票订单计算
            HashMap<String, Object> resultMap = new HashMap<>(16);
            // dataDeal fills resultMap from the whole group; the only key read back here is
            // p_month_amount.
            dataProcessHandle.dataDeal(resultMap, group, Boolean.FALSE);
            try {
                DynamicObject dynamicObject = new DynamicObject(type);
                // Either "company" or "dept", telling which grouping orgid refers to.
                dynamicObject.set("orgtype", orgType);
                // 汇总 UNUSED、USED 状态订单的折扣
                List<BigDecimal> discounts = group.parallelStream().
                        filter(obj -> obj.get("totalamount") != null
                                && obj.get("discount") != null
                                && Arrays.asList(new String[]{"UNUSED","USED"}).contains(obj.getString("ticketstatus"))
                                && obj.getBigDecimal("totalamount").compareTo(orderAmountInit) !=0
                        ).map(obj -> {
                    // Example: a XIECHENG discount of 0.85 becomes 85, while exactly 1, 0, or any
                    // value from another server is summed unchanged.
                    BigDecimal discount = obj.getBigDecimal("discount");
                    String server = obj.getString("server");
                    // 仅在携程的返回结果中，discount值为小数，取值 0-1
                    if ("XIECHENG".equals(server) && discount.compareTo(BigDecimal.ZERO) > 0 && discount.compareTo(BigDecimal.ONE) < 0) {
                        discount = discount.multiply(new BigDecimal(100));
                    }
                    return discount;
                }).collect(Collectors.toList());
                //当前只计算 UNUSED，USED 的折扣之和
                dynamicObject.set("summarydiscount", discounts.isEmpty() ? BigDecimal.ZERO : discounts.stream().reduce(BigDecimal.ZERO, BigDecimal::add));
                // getOrDefault only covers a missing key; the null check also covers the key being
                // present with a null value, so summaryamount is never null.
                dynamicObject.set("summaryamount", resultMap.getOrDefault("p_month_amount", BigDecimal.ZERO) == null ? BigDecimal.ZERO : resultMap.getOrDefault("p_month_amount", BigDecimal.ZERO));
                dynamicObject.set("orgid", orgId);
                // Start and end are snapped to the first and last day of their months, so a range
                // beginning mid-month still stores the whole month as its bounds.
                dynamicObject.set("summarystart", TripBoardsUtil.converLocalDataToDate(dateRange.getStart().with(TemporalAdjusters.firstDayOfMonth())));
                dynamicObject.set("summaryend", TripBoardsUtil.converLocalDataToDate(dateRange.getEnd().with(TemporalAdjusters.lastDayOfMonth())));

                //统计机票其他特殊的需要额外存储的数据
                JSONObject dataJson = new JSONObject();
                // 机票订单号汇总
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                // One string per order, in this order: id, total, service fee, endorsement,
                // refund, status, order type, time bucket, discount, lead days, lead bucket,
                // airline, reimburse flag, traveler, order number, order date and takeoff date.
                JSONArray orderNums = new JSONArray();
                for (DynamicObject order : group) {
                    // Per-order try: an order that fails is logged and skipped while the rest of
                    // the group is still written. For example, a null takeofftime makes
                    // format.format throw.
                    try {
                        long id = order.getLong("id");
                        //总价和服务费 国内场景可能是0或者null值   等同于没有产生相关数据 所以这边相应字段单独变成0返回
                        BigDecimal totalamount = TripBoardsUtil.getValue(order,"totalamount",BigDecimal.ZERO,BigDecimal::new);
                        // Amounts equal to the marker value become zero, so they read as no cost
                        // in the string.
                        totalamount = compareAndSet(totalamount, orderAmountInit);
                        BigDecimal servicefee = TripBoardsUtil.getValue(order,"servicefee",BigDecimal.ZERO,BigDecimal::new);
                        servicefee = compareAndSet(servicefee, orderAmountInit);
                        BigDecimal endorsementamount = TripBoardsUtil.getValue(order,"endorsementamount",BigDecimal.ZERO,BigDecimal::new);
                        endorsementamount = compareAndSet(endorsementamount, orderAmountInit);
                        BigDecimal refundamount = TripBoardsUtil.getValue(order,"refundamount",BigDecimal.ZERO,BigDecimal::new);
                        refundamount = compareAndSet(refundamount, orderAmountInit);

                        Date takeOffTime = order.getDate("takeofftime");
                        // A missing status is recorded as "USED" and a missing order type as an
                        // empty string.
                        String ticketstatus = TripBoardsUtil.getValue(order,"ticketstatus","USED",String::new);
                        String orderType = TripBoardsUtil.getValue(order,"ordertype","",String::new);
                        // format is created once per group inside the lambda, so parallel groups
                        // never share a SimpleDateFormat instance.
                        String timePeriod = getTimePeriod(format.format(takeOffTime));

                        //折扣30 会存解析成0.3
                        BigDecimal disCount = TripBoardsUtil.getValue(order, "discount", BigDecimal.ZERO, BigDecimal::new);

                        // 提前预定天数
                        double days = calculateAdvanceBookingDays(order.getDate("orderdate"),order.getDate("takeofftime"));
                        // A missing orderdate or takeofftime gives days of -1.0, which becomes the
                        // bucket "-1-0".
                        String advanceBookingPeriod = getAdvanceBookingPeriod(days);
                        // Unlike the discount sum, any value up to 1 is scaled here whatever the
                        // server. For example, 0.3 becomes 30.0, 1 becomes 100 and 0 stays 0.
                        if(disCount.compareTo(BigDecimal.ONE)<=0){
                            disCount =  disCount.multiply(new BigDecimal(100));
                        }


                        LocalDate localOrderDate = TripBoardsUtil.convertDateToLocalDate(order.getDate("orderdate"));
                        LocalDate localTakeOffTime  = TripBoardsUtil.convertDateToLocalDate(order.getDate("takeofftime"));

                        // Values are joined with string concatenation, so a null field is written
                        // as the text "null" and keeps its position.
                        String importantValue = id
                                + SPLIT + totalamount
                                + SPLIT + servicefee
                                + SPLIT + endorsementamount
                                + SPLIT + refundamount
                                + SPLIT + ticketstatus
                                + SPLIT + orderType
                                + SPLIT + timePeriod
                                + SPLIT + disCount
                                + SPLIT + days // 预定提前天数按小时差计算
                                + SPLIT + advanceBookingPeriod // 提前预定天数分段
                                + SPLIT + order.getString("airlinename")
                                + SPLIT + order.get("isreimburse") //是否报销
                                + SPLIT + order.get("sourcetravelerid") //出行人
                                + SPLIT + order.getString("ordernum")
                                + SPLIT + DATE_FORMATTER.format(localOrderDate)
                                + SPLIT + DATE_FORMATTER.format(localTakeOffTime);
                        orderNums.add(importantValue);
                    } catch (Exception ex){
                        logger.error("内部循环报错 确保不会中断整组数据:",ex);
                    }
                }
                dataJson.put("orderNumsAndAmount", orderNums);


                //计算部门排名用的改签退票率 -- 改签退票订单数 除以 原始订单数
                List<DynamicObject> originOrder = group.stream().filter(planebill -> "O".equals(planebill.getString("ordertype"))&&planebill.getBigDecimal("totalamount") != null&&planebill.getBigDecimal("totalamount").compareTo(orderAmountInit) !=0).collect(Collectors.toList());
                JSONObject deptRankChangeAndRefundJson = new JSONObject();
                // Numerator: change ("G") and refund ("T") orders that carry a real amount. Only
                // the size of this list is used, and duplicate keys are not merged.
                List<String> fitOrders = group.stream().filter(plane -> ("G".equals(plane.getString("ordertype")) || "T".equals(plane.getString("ordertype")))&&plane.getBigDecimal("totalamount") != null&&plane.getBigDecimal("totalamount").compareTo(orderAmountInit) !=0)
                        .map(obj -> obj.getString("parentordernum")+obj.getString("sourcetravelerid.name"))
                        .collect(Collectors.toList());
                deptRankChangeAndRefundJson.put("changeAndRefundOrderNums", fitOrders.size());
                // Two decimals, HALF_UP. For example, 1 change over 3 originals gives 0.33, and no
                // originals gives 0; the rate can exceed 1 when changes outnumber originals.
                deptRankChangeAndRefundJson.put("changeAndRefundOrderRate",originOrder.isEmpty()?0:new BigDecimal(fitOrders.size()).divide(new BigDecimal(originOrder.size()), 2, RoundingMode.HALF_UP));
                dataJson.put("deptrank-changeAndRefund",deptRankChangeAndRefundJson);
                //拼接好的json写入汇总数据
                dynamicObject.set("otherdatasummary_tag", dataJson);


                //获取所有 USED、UNUSED、CHANGED 状态的订单，并提取指定字段存储
                List<DynamicObject> billData = group.stream().filter(planebill -> ticketStatus.contains(planebill.getString("ticketstatus"))&&planebill.getBigDecimal("totalamount") != null&&planebill.getBigDecimal("totalamount").compareTo(orderAmountInit) !=0).collect(Collectors.toList());
                JSONObject fullTicketDataJson = new JSONObject();
                JSONArray fullTicketJsonArray = new JSONArray();
                billData.forEach(planebill -> {
                    // 全价票折扣定义 ： （大于等于70 且 小于等于100的折扣）
                    BigDecimal ticketDiscount = planebill.getBigDecimal("discount");
                    // Bills without a discount are left out of the full-price list.
                    if(ticketDiscount == null){
                        return;
                    }
                    // The same scaling as above, so 0.75 becomes 75 before the range check.
                    if(ticketDiscount.compareTo(BigDecimal.ONE)<=0){
                        ticketDiscount =  ticketDiscount.multiply(new BigDecimal(100));
                    }
                    // Full price means a discount from 70 to 100 inclusive. For example, 70 and
                    // 100 qualify, while 65 and 0.65 (scaled to 65) do not.
                    if(new BigDecimal(100).compareTo(ticketDiscount)>=0 && new BigDecimal(70).compareTo(ticketDiscount)<=0){
                        JSONObject fullTicketJson = new JSONObject();
                        fullTicketJson.put("userName",planebill.getString("sourcetravelerid.name"));
                        fullTicketJson.put("orderAmount",planebill.getBigDecimal("totalamount"));
                        fullTicketJson.put("orderNum",planebill.getString("ordernum"));
                        fullTicketJson.put("lines",planebill.getString("fromcityname")+"-"+planebill.getString("tocityname"));
                        fullTicketJson.put("discount",ticketDiscount);
                        fullTicketJsonArray.add(fullTicketJson);
                    }
                });
                fullTicketDataJson.put("fullticket",fullTicketJsonArray);
                dynamicObject.set("fullticketsummary_tag",fullTicketDataJson);
                // needAdd is a plain ArrayList filled from parallel threads, so adds must be
                // synchronized.
                synchronized (needAdd){
                    needAdd.add(dynamicObject);
                }
            } catch (Exception ex) {
                logger.error("plane报错",ex);
            }
        });
        if (!needAdd.isEmpty()) {
            // One save for all groups of this grouping and range; nothing is saved when every
            // group failed.
            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));
        }
    }


    /**
     * Returns zero when the amount equals the marker value, else the amount itself. compareTo
     * ignores scale, so 5.0 and 5.00 count as equal.
     */
    public static BigDecimal compareAndSet(BigDecimal totalamount, BigDecimal orderAmountInit){
        if (orderAmountInit.compareTo(totalamount) == 0) {
           return BigDecimal.ZERO;
        }
        return totalamount;
    }


    /**
     * 提前预定天数的计算
     * 计算两个 Date 对象之间的天数差距
     *
     * @param bookingDate   预定日期
     * @param departureDate 出发日期
     * @return 天数差距             公式 = 出发日期 - 订票日期
     */
    public static double calculateAdvanceBookingDays(Date bookingDate, Date departureDate) {
        // A missing date yields -1.0 instead of throwing.
        if (bookingDate == null || departureDate == null) {
            return -1.0;
        }
        // 将 Date 转换为 LocalDateTime
        LocalDateTime bookingTime = bookingDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        LocalDateTime departureTime = departureDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime();
        // 计算两个时间之间的小时差
        long hoursBetween = ChronoUnit.HOURS.between(bookingTime, departureTime);
        // 计算天数差距
        double daysBetween = (double) hoursBetween / 24;
        // Whole hours are divided by 24, and partial hours are dropped first. For example, 30
        // hours gives 1.25 and 10 hours gives 0.416666…, rounded to 0.4167.
        BigDecimal bigDecimal = BigDecimal.valueOf(daysBetween);
        bigDecimal = bigDecimal.setScale(4, RoundingMode.HALF_UP);
        return bigDecimal.doubleValue();
    }

    /**
     * 根据天数差距计算区间
     * @param days 天数差距
     * @return 天数所在的区间，格式为 "x-y"
     */
    public static String getAdvanceBookingPeriod(double days) {
        // Rounds to four places again, then floors, so the bucket always spans one day. For
        // example, 1.25 gives "1-2", 0.4167 gives "0-1", and -1.0 or -0.5 give "-1-0".
        BigDecimal bd = BigDecimal.valueOf(days);
        bd = bd.setScale(4, RoundingMode.HALF_UP);
        days = bd.doubleValue();
        // 使用 Math.floor() 取最接近的比它小的整数，若是负数也是一样的
        int start = (int) Math.floor(days);
        int end = start + 1;
        return start + "-" + end;
    }


    /**
     * 根据时间字符串返回所在的时间区间
     * @param timeString 时间字符串，格式为 "HH:mm"
     * @return 时间区间，格式为 "HH:mm - HH:mm"
     */
    public static String getTimePeriod(String timeString) {
        // 定义时间格式化器
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");

        // 将时间字符串解析为 LocalTime 对象
        LocalTime time = LocalTime.parse(timeString, formatter);

        // 定义时间区间
        LocalTime[] timePeriods = {
                LocalTime.of(0, 0),
                LocalTime.of(4, 0),
                LocalTime.of(8, 0),
                LocalTime.of(12, 0),
                LocalTime.of(16, 0),
                LocalTime.of(20, 0),
                LocalTime.of(23, 59, 59)
        };

        // 查找时间所在的区间
        for (int i = 0; i < timePeriods.length - 1; i++) {
            // Buckets are half-open [start, next). The input has minute precision, so 23:59 is
            // still before 23:59:59 and lands in "20:00 - 23:59". Every valid HH:mm string
            // therefore matches a bucket; for example, 08:00 gives "08:00 - 12:00".
            if (!time.isBefore(timePeriods[i]) && time.isBefore(timePeriods[i + 1])) {
                return formatPeriod(timePeriods[i], timePeriods[i + 1]);
            }
        }
        // 未匹配任何区间
        return "";
    }

    /**
     * 格式化时间区间为字符串，格式为 "HH:mm - HH:mm"
     * @param start 区间开始时间
     * @param end 区间结束时间
     * @return 格式化后的时间区间字符串
     */
    private static String formatPeriod(LocalTime start, LocalTime end) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
        return formatter.format(start) + " - " + formatter.format(end);
    }



    /**
     * Holds the three values getResult computes for planeSummary.
     */
    private static class Result {
        public final List<DateRange> dateRanges;
        public final DataProcessHandle dataProcessHandle;
        public final MainEntityType type;

        public Result(List<DateRange> dateRanges, DataProcessHandle dataProcessHandle, MainEntityType type) {
            this.dateRanges = dateRanges;
            this.dataProcessHandle = dataProcessHandle;
            this.type = type;
        }
    }


    /**
     * With no earlier summary, the span runs from the earliest to the latest takeoff. Otherwise it
     * restarts on the first day of the month three months before the latest summaryend, so the
     * last summarised months are recomputed.
     */
    private static Result getResult() {
        // 读取汇总表最新的结束时间
        DynamicObjectCollection summary = QueryServiceHelper.query("er_plane_summary", "max(summaryend) max",  new QFilter[0]);
        //订单表最早、晚的起飞时间
        DynamicObjectCollection planeDatas = QueryServiceHelper.query("er_planebill", "min(takeofftime) min,max(takeofftime) max",  new QFilter[0]);
        Date min = new Date();
        Date max = new Date();
        if (!planeDatas.isEmpty()) {
            min = planeDatas.get(0).getDate("min");
            max = planeDatas.get(0).getDate("max");
        }
        if (!summary.isEmpty()) {
            Date lastSummaryEnd = summary.get(0).getDate("max");
            if (lastSummaryEnd != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(lastSummaryEnd);
                calendar.add(Calendar.MONTH, -3);
                //起始时间往前推3个月
                min = calendar.getTime();
                // The start is snapped to the first of its month before deleting. The delete then
                // removes exactly the rows that start at or after it and end by the last day of
                // max's month, and those rows are rebuilt.
                LocalDate localDateMin = TripBoardsUtil.convertDateToLocalDate(min).with(TemporalAdjusters.firstDayOfMonth());
                //删除需要重新汇总区间内的已有汇总数据
                DeleteServiceHelper.delete("er_plane_summary",
                        new QFilter[]{new QFilter("summaryend", "<=", TripBoardsUtil.convertDateToLocalDate(max).with(TemporalAdjusters.lastDayOfMonth())),
                                new QFilter("summarystart", ">=", localDateMin)});
                min = TripBoardsUtil.converLocalDataToDate(localDateMin);
            }
        }

        //返回包含所有月份日期的区间
        List<DateRange> dateRanges = OrderSummaryTask.getDateRanges(min, max);
        // A new handle is created on each call and shared by every group and range of that run.
        PlaneDataProcessHandle dataProcessHandle = new PlaneDataProcessHandle();
        MainEntityType type = EntityMetadataCache.getDataEntityType("er_plane_summary");
        return new Result(dateRanges, dataProcessHandle, type);
    }

    /**
     * DateTimeFormatter is immutable, so this single instance can be used by the parallel groups.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
}
