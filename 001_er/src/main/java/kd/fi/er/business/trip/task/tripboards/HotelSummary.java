/*
 * Builds hotel spending summaries from hotel bills and stores them in er_hotel_summary, with one
 * row per organization per date range, for companies and for departments. hotelSummary works out
 * the check-in span to process and deletes the recent summary rows it will rebuild. For each date
 * range it then queries the bills, groups them by expense company and by expense department, and
 * hands each grouping to hotelDataCount. hotelDataCount totals each group through
 * HotelDataProcessHandle, packs the travellers and a detail string per order into the row, and
 * saves each grouping in one batch.
 */
package kd.fi.er.business.trip.task.tripboards;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.time.LocalDate;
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
import kd.bos.dataentity.utils.StringUtils;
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
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.HotelDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * @Description: 酒店汇总数据
 */
public class HotelSummary {
    private static final Log logger = LogFactory.getLog(HotelSummary.class);
    /**
     * Separator between the fields of each order's detail string in otherdatasummary_tag.
     */
    private static final String SPLIT = "$";

    public void hotelSummary() {
        try {
            //如果存在汇总数据，则取最大日期，删除进行时间范围删除，最近的3个月
            DynamicObjectCollection summary = QueryServiceHelper.query("er_hotel_summary",
                    "max(summaryend) max", new QFilter[]{});
            // Both bounds default to the current time, so when the bill query returns no rows and
            // no summary exists, the span to process is just the current moment.
            Date min = new Date();
            Date max = new Date();
            DynamicObjectCollection hotelDatas = QueryServiceHelper.query("er_hotelbill",
                    "min(checkindate) min,max(checkindate) max", new QFilter[]{});
            if (!hotelDatas.isEmpty()) {
                min = hotelDatas.get(0).getDate("min");
                max = hotelDatas.get(0).getDate("max");
            }
            // When summaries already exist, only the tail is rebuilt. The start moves back three
            // months from the latest summary end and snaps to the first of that month, so a latest
            // end in June gives a start of 1 March. Rows from that day to the end of the month of
            // the latest check-in are deleted first, so a rerun does not duplicate them.
            if (!summary.isEmpty()) {
                Date lastSummaryEnd = summary.get(0).getDate("max");
                if (lastSummaryEnd != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(lastSummaryEnd);
                    calendar.add(Calendar.MONTH, -3);
                    min = calendar.getTime();
                    LocalDate localDateMin = TripBoardsUtil.convertDateToLocalDate(min).with(TemporalAdjusters.firstDayOfMonth());
                    DeleteServiceHelper.delete("er_hotel_summary",
                            new QFilter[]{new QFilter("summaryend", "<=", TripBoardsUtil.convertDateToLocalDate(max).with(TemporalAdjusters.lastDayOfMonth())),
                                    new QFilter("summarystart", ">=", localDateMin)});
                    // The start handed to the ranges is the snapped first day, matching the lower
                    // bound of the delete.
                    min = TripBoardsUtil.converLocalDataToDate(localDateMin);
                }
            }
            //按统计日期分组，先按月进行分组
            List<DateRange> dateRanges = OrderSummaryTask.getDateRanges(min, max);
            HotelDataProcessHandle dataProcessHandle = new HotelDataProcessHandle();
            MainEntityType type = EntityMetadataCache.getDataEntityType("er_hotel_summary");
            for (DateRange dateRange : dateRanges) {
                // Both bounds are inclusive, so a bill checked in exactly on the range end counts
                // in this range.
                QFilter timeFilter = new QFilter("checkindate", ">=", dateRange.getStartTime())
                        .and(new QFilter("checkindate", "<=", dateRange.getEndTime()));
                DynamicObjectCollection hotelBillDatas = QueryServiceHelper.query("er_hotelbill",
                        "orderdate,isreimburse,ordernum,totalamount,servicefee,unbookfee,expcommitcomnum,expcommitdepnum,"
                                + "sourcetravelerid,ordertype,cityname,checkindate,checkoutdate,id,hotelname,travelername,"
                                + "parentordernum",
                        new QFilter[]{timeFilter});
                // A range with no bills produces no summary rows at all, not rows with zero
                // amounts.
                if (hotelBillDatas.isEmpty()) {
                    continue;
                }
                //组合按统计日期组名称，按照公司和部门分组
                Map<Long, List<DynamicObject>> comGroup = hotelBillDatas.parallelStream()
                        .collect(Collectors.groupingBy(obj -> obj.getLong("expcommitcomnum")));
                Map<Long, List<DynamicObject>> depGroup = hotelBillDatas.parallelStream()
                        .collect(Collectors.groupingBy(obj -> obj.getLong("expcommitdepnum")));
                hotelDataCount(dateRange, comGroup, dataProcessHandle, type, "company");
                hotelDataCount(dateRange, depGroup, dataProcessHandle, type, "dept");
            }
        } catch (Exception ex) {
            logger.error("hotelSummary 报错", ex);
        }
    }

    private void hotelDataCount(DateRange dateRange, Map<Long, List<DynamicObject>> groupData,
                                HotelDataProcessHandle dataProcessHandle, MainEntityType type, String orgType) {
        List<DynamicObject> needAdd = Lists.newArrayList();
        BigDecimal orderAmountInit = ConvertUtil.getOrderAmountInit();
        // Groups run in parallel and each builds its own resultMap. needAdd, the handle and the
        // formatter are shared, so every add to needAdd happens inside the synchronized block
        // below.
        groupData.entrySet().parallelStream().forEach(entry -> {
            Long orgId = entry.getKey();
            //用来统计出差人员
            List<DynamicObject> group = entry.getValue();
            HashMap<String, Object> resultMap = new HashMap(16);
            //计算金额
            dataProcessHandle.dataDeal(resultMap, group, Boolean.FALSE);
            try {
                // Traveller ids are de-duplicated through a set, and bills without a traveller are
                // skipped, so a person with three bills in the group appears once in
                // traveluser_tag. The set gives the comma list no fixed order.
                Set<Long> travelUserIdSet = group.parallelStream()
                        .filter(obj -> obj.get("sourcetravelerid") != null)
                        .map(obj -> obj.getLong("sourcetravelerid"))
                        .collect(Collectors.toSet());
                DynamicObject dynamicObject = new DynamicObject(type);
                dynamicObject.set("orgtype", orgType);
                // getOrDefault still returns null when the key is present with a null value, so
                // this check stores zero for a missing or null h_month_amount.
                dynamicObject.set("summaryamount", resultMap.getOrDefault("h_month_amount", BigDecimal.ZERO) == null
                        ? BigDecimal.ZERO : resultMap.getOrDefault("h_month_amount", BigDecimal.ZERO));
                dynamicObject.set("orgid", orgId);
                // The stored period is widened to whole months: it runs from the first day of the
                // range's start month to the last day of its end month.
                dynamicObject.set("summarystart", TripBoardsUtil.converLocalDataToDate(
                        dateRange.getStart().with(TemporalAdjusters.firstDayOfMonth())));
                dynamicObject.set("summaryend", TripBoardsUtil.converLocalDataToDate(
                        dateRange.getEnd().with(TemporalAdjusters.lastDayOfMonth())));
                List<String> collect = travelUserIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                dynamicObject.set("traveluser_tag", String.join(",", collect));
                JSONObject dataJson = new JSONObject();
                JSONArray orderNums = new JSONArray();
                for (DynamicObject order : group) {
                    long id = order.getLong("id");
                    BigDecimal totalamount = TripBoardsUtil.getValue(order, "totalamount", BigDecimal.ZERO, BigDecimal::new);
                    totalamount = PlaneSummary.compareAndSet(totalamount, orderAmountInit);
                    BigDecimal servicefee = TripBoardsUtil.getValue(order, "servicefee", BigDecimal.ZERO, BigDecimal::new);
                    servicefee = PlaneSummary.compareAndSet(servicefee, orderAmountInit);
                    BigDecimal endorsementamount = TripBoardsUtil.getValue(order, "unbookfee", BigDecimal.ZERO, BigDecimal::new);
                    endorsementamount = PlaneSummary.compareAndSet(endorsementamount, orderAmountInit);
                    String hotelName = order.getString("hotelname");
                    String cityName = order.getString("cityname");
                    String ordertype = order.getString("ordertype");
                    Date inDate = order.getDate("checkindate");
                    Date outDate = order.getDate("checkoutdate");
                    String parentOrderNum = order.getString("parentordernum");
                    LocalDate inLocalDate = TripBoardsUtil.convertDateToLocalDate(inDate);
                    LocalDate outLocalDate = TripBoardsUtil.convertDateToLocalDate(outDate);
                    LocalDate orderdate = TripBoardsUtil.convertDateToLocalDate(order.getDate("orderdate"));
                    // An empty order type is stored as "O", so this field is never blank in the
                    // detail string.
                    ordertype = StringUtils.isEmpty(ordertype) ? "O" : ordertype;
                    // Fifteen fields joined by "$" in a fixed order: id, total amount, service
                    // fee, unbook fee, order type, hotel, city, check-in, check-out, parent order
                    // number, traveller id, traveller name, order number, reimbursed flag and
                    // order date. Dates use yyyy-MM-dd, and changing this order changes the stored
                    // format.
                    String keyStr = id + SPLIT + totalamount + SPLIT + servicefee + SPLIT + endorsementamount
                            + SPLIT + ordertype + SPLIT + hotelName + SPLIT + cityName + SPLIT + DATE_FORMATTER.format(inLocalDate)
                            + SPLIT + DATE_FORMATTER.format(outLocalDate) + SPLIT + parentOrderNum + SPLIT
                            + order.getLong("sourcetravelerid") + SPLIT + order.getString("travelername") + SPLIT + order.getString("ordernum")
                            + SPLIT + order.get("isreimburse") + SPLIT + DATE_FORMATTER.format(orderdate);
                    orderNums.add(keyStr);
                }
                dataJson.put("orderNumsAndAmount", orderNums);
                dynamicObject.set("otherdatasummary_tag", dataJson);
                synchronized (needAdd) {
                    needAdd.add(dynamicObject);
                }
            } catch (Exception ex) {
                logger.error("hotel报错", ex);
            }
        });
        // The rows for this grouping and range are saved in one batch after the parallel loop
        // ends, and nothing is saved when there were no groups or every group failed.
        if (!needAdd.isEmpty()) {
            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[]{}));
        }
    }

    /**
     * DateTimeFormatter is immutable, so the parallel workers can share this single instance.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

}
