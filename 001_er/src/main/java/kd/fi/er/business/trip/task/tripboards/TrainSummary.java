/*
 * Rebuilds the monthly train-travel summary rows for companies and departments from the train
 * bills. trainSummary first picks a window. On a first build the window runs from the bills'
 * earliest to latest departure time. Once summaries exist, it starts three months before the
 * latest stored summary end, and the stored summaries inside it are deleted. It then walks the
 * window range by range, grouping each range's bills by company id and by department id.
 * trainDataCount turns each group into one summary entity and saves each batch at once. The delete
 * runs before any save, so the rows rebuilt inside the window take the place of the old ones.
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
import kd.fi.er.formplugin.web.tripboards.tripindex.financeindex.TrainDataProcessHandle;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * @Description 火车报表统计 且汇总数据到er_train_summary
 */
public class TrainSummary {

    private static final Log logger = LogFactory.getLog(TrainSummary.class);

    /**
     * Field separator for the per-order record strings stored in otherdatasummary_tag; changing it
     * changes the stored text format.
     */
    private static final String SPLIT = "$";

    /**
     * Any exception in the run is logged here and not rethrown, so a caller never sees a failure.
     */
    public void trainSummary() {
        try {
            // A single aggregate row holding the latest summaryend already stored; it decides
            // between a full build and a rebuild of recent months.
            DynamicObjectCollection summary = QueryServiceHelper.query("er_train_summary", "max(summaryend) max", new QFilter[0]);
            // Both bounds default to the current time, which is used when the bill query returns
            // no row.
            Date min = new Date();
            Date max = new Date();
            // The earliest and latest departure across all train bills bound the window for a
            // first build; max stays the upper bound in every case.
            DynamicObjectCollection trainDatas = QueryServiceHelper.query("er_trainbill", "min(departtime) min,max(departtime) max", new QFilter[0]);
            if (!trainDatas.isEmpty()) {
                min = trainDatas.get(0).getDate("min");
                max = trainDatas.get(0).getDate("max");
            }
            if (!summary.isEmpty()) {
                Date lastSummaryEnd = summary.get(0).getDate("max");
                if (lastSummaryEnd != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(lastSummaryEnd);
                    // The rebuild starts three months before the last stored end, so recent months
                    // are recomputed; for example, an end in month 6 moves back to the same day of
                    // month 3.
                    calendar.add(Calendar.MONTH, -3);
                    min = calendar.getTime();
                    // 清理相关数据
                    LocalDate localDateMin = TripBoardsUtil.convertDateToLocalDate(min).with(TemporalAdjusters.firstDayOfMonth());
                    // The start is snapped to day 1 of its month, so the delete covers whole
                    // months: a shifted start on day 30 of month 3 becomes day 1 of month 3. Only
                    // rows lying wholly between that day and the last day of max's month are
                    // removed.
                    DeleteServiceHelper.delete("er_train_summary", new QFilter[]{new QFilter("summaryend", "<=", TripBoardsUtil.convertDateToLocalDate(max).with(TemporalAdjusters.lastDayOfMonth())), new QFilter("summarystart", ">=", localDateMin)});
                    // min takes the snapped month start, so the rebuilt ranges begin exactly where
                    // the delete began.
                    min = TripBoardsUtil.converLocalDataToDate(localDateMin);
                }
            }
            // Splits the window into ranges that are summarised one at a time; each range yields
            // its own summary rows.
            List<DateRange> dateRanges = OrderSummaryTask.getDateRanges(min, max);
            // One handle and one entity type are shared by every range and every parallel group
            // below.
            TrainDataProcessHandle dataProcessHandle = new TrainDataProcessHandle();
            MainEntityType type = EntityMetadataCache.getDataEntityType("er_train_summary");
            for (DateRange dateRange : dateRanges) {
                // Both bounds are inclusive and use the range's start and end times, not the
                // month-snapped dates written into the rows.
                QFilter timeFilter = new QFilter("departtime", ">=", dateRange.getStartTime()).and(new QFilter("departtime", "<=", dateRange.getEndTime()));
                // Any field read later, by the handle or by the record string below, must appear
                // in this select list.
                DynamicObjectCollection trainBillDatas = QueryServiceHelper.query("er_trainbill", "orderdate,ordernum,isreimburse,totalamount,servicefee,passeger,expcommitcomnum,expcommitdepnum,ordertype,refundamount,departtime,arrivecity,id", new QFilter[]{timeFilter});

                // A range with no bills writes nothing, so after the delete it keeps no summary
                // rows.
                if (trainBillDatas.isEmpty()) continue;
                // The same bills are grouped twice, once by company and once by department, so
                // each bill counts once at each org level.
                Map<Long, List<DynamicObject>> comGroup = trainBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("expcommitcomnum")));
                Map<Long, List<DynamicObject>> depGroup = trainBillDatas.parallelStream().collect(Collectors.groupingBy(obj -> obj.getLong("expcommitdepnum")));
                // 公司级别统计
                trainDataCount(dateRange, comGroup, dataProcessHandle, type, "company");
                // 部门级别统计
                trainDataCount(dateRange, depGroup, dataProcessHandle, type, "dept");
            }
        } catch (Exception ex) {
            logger.error("trainSummary 报错", ex);
        }
    }

    /**
     * Builds one er_train_summary entity per org id in groupData for the given range and tags it
     * with orgType. All of them are saved together once the parallel loop has finished.
     */
    private void trainDataCount(DateRange dateRange, Map<Long, List<DynamicObject>> groupData, TrainDataProcessHandle dataProcessHandle, MainEntityType type, String orgType) {

        // A plain list filled from parallel threads, hence the synchronized block around each add.
        List<DynamicObject> needAdd = Lists.newArrayList();
        // Read once and passed to PlaneSummary.compareAndSet for every order amount below.
        BigDecimal orderAmountInit = ConvertUtil.getOrderAmountInit();
        groupData.entrySet().parallelStream().forEach(entry -> {
            Long orgId = entry.getKey();
            List<DynamicObject> group = entry.getValue();
            HashMap<String, Object> resultMap = new HashMap<>(16);
            //数据处理
            dataProcessHandle.dataDeal(resultMap, group, Boolean.FALSE);
            // dataDeal sits outside this try, so its exceptions leave the forEach, reach
            // trainSummary's catch and skip this batch's save; failures below drop only the
            // current org's row.
            try {
                // Distinct passenger ids of the group, skipping orders without a passenger; their
                // text form fills traveluser_tag.
                Set<Long> travelUserIdSet = group.parallelStream().filter(obj -> obj.get("passeger") != null).map(obj -> obj.getLong("passeger")).collect(Collectors.toSet());
                DynamicObject dynamicObject = new DynamicObject(type);
                dynamicObject.set("orgtype", orgType);
                // A missing key and a key mapped to null both become zero; the amounts below
                // follow the same rule, while the order count falls back to the integer 0.
                dynamicObject.set("summaryamount", resultMap.getOrDefault("t_month_amount", BigDecimal.ZERO) == null ? BigDecimal.ZERO : resultMap.getOrDefault("t_month_amount", BigDecimal.ZERO));
                dynamicObject.set("ordernums", resultMap.get("t_order_nums") == null ? 0 : resultMap.get("t_order_nums"));
                dynamicObject.set("summaryrefundamount", resultMap.getOrDefault("t_refund_fee", BigDecimal.ZERO) == null ? BigDecimal.ZERO : resultMap.getOrDefault("t_refund_fee", BigDecimal.ZERO));
                dynamicObject.set("summaryservicefee", resultMap.getOrDefault("t_service_fee", BigDecimal.ZERO) == null ? BigDecimal.ZERO : resultMap.getOrDefault("t_service_fee", BigDecimal.ZERO));
                dynamicObject.set("summaryactivepeople", resultMap.getOrDefault("t_active_people", BigDecimal.ZERO) == null ? BigDecimal.ZERO : resultMap.getOrDefault("t_active_people", BigDecimal.ZERO));
                dynamicObject.set("orgid", orgId);
                // The stored bounds are widened to whole months, from the first day of the range's
                // start month to the last day of its end month.
                dynamicObject.set("summarystart", TripBoardsUtil.converLocalDataToDate(dateRange.getStart().with(TemporalAdjusters.firstDayOfMonth())));
                dynamicObject.set("summaryend", TripBoardsUtil.converLocalDataToDate(dateRange.getEnd().with(TemporalAdjusters.lastDayOfMonth())));
                // Set order is unspecified, so the order of ids in the comma-joined tag can differ
                // between runs.
                List<String> collect = travelUserIdSet.stream().map(String::valueOf).collect(Collectors.toList());
                dynamicObject.set("traveluser_tag", String.join(",", collect));

                // 其他数据
                JSONObject dataJson = new JSONObject();
                JSONArray orderNums = new JSONArray();
                // One record per order, with its fields in a fixed order: id, amount, service fee,
                // refund amount, order type, reimbursed flag, passenger, order number, order date,
                // departure date.
                for (DynamicObject order : group) {
                    long id = order.getLong("id");
                    BigDecimal totalamount = TripBoardsUtil.getValue(order, "totalamount", BigDecimal.ZERO, BigDecimal::new);
                    totalamount = PlaneSummary.compareAndSet(totalamount, orderAmountInit);
                    BigDecimal servicefee = TripBoardsUtil.getValue(order, "servicefee", BigDecimal.ZERO, BigDecimal::new);
                    servicefee = PlaneSummary.compareAndSet(servicefee, orderAmountInit);
                    BigDecimal endorsementamount = TripBoardsUtil.getValue(order, "refundamount", BigDecimal.ZERO, BigDecimal::new);
                    endorsementamount = PlaneSummary.compareAndSet(endorsementamount, orderAmountInit);
                    String ordertype = order.getString("ordertype");
                    LocalDate orderdate = TripBoardsUtil.convertDateToLocalDate(order.getDate("orderdate"));
                    LocalDate departtime = TripBoardsUtil.convertDateToLocalDate(order.getDate("departtime"));
                    // An empty order type is written as O, so that field is never blank.
                    ordertype = StringUtils.isEmpty(ordertype) ? "O" : ordertype;
                    orderNums.add(id + SPLIT + totalamount + SPLIT + servicefee + SPLIT + endorsementamount + SPLIT
                            + ordertype + SPLIT + order.get("isreimburse") + SPLIT + order.get("passeger") + SPLIT + order.getString("ordernum")
                            + SPLIT + DATE_FORMATTER.format(orderdate) + SPLIT + DATE_FORMATTER.format(departtime));
                }
                dataJson.put("orderNumsAndAmount", orderNums);
                dynamicObject.set("otherdatasummary_tag", dataJson);
                // Guards the shared list, because ArrayList does not support concurrent adds from
                // the parallel stream.
                synchronized (needAdd) {
                    needAdd.add(dynamicObject);
                }
            } catch (Exception ex) {
                logger.error("train报错", ex);
            }
        });
        // The list is empty when every group failed; otherwise a single save call writes all rows
        // for this range and org level.
        if (!needAdd.isEmpty()) {
            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Formats the order and departure dates as day-only text in the record strings.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
}
