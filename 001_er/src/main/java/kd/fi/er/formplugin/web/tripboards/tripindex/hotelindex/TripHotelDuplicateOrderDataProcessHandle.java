/*
 * Finds hotel orders whose stay dates overlap for the same employee and returns them as ranked
 * rows under "others". handleRequest splits each summary string from "filterSummaryTag", collects
 * refund parent numbers from "T" entries, groups "O" entries by the user id field and loads each
 * user's number from bos_user. processDuplicateOrders then works per user: it drops refunded
 * orders, sweeps the remaining date ranges for overlaps, maps those ranges back to order numbers
 * and appends one row per match. Rank numbering keeps counting across users, and any exception
 * gives an empty "others" array.
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.hotelindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.formplugin.web.tripboards.model.DateRange;
import kd.fi.er.formplugin.web.tripboards.model.DuplicateOrder;
import kd.fi.er.formplugin.web.tripboards.utils.TripBoardsUtil;

/**
 * 重复酒店申请单审核
 */
public class TripHotelDuplicateOrderDataProcessHandle extends TripHotelExpenseOrgDataProcessHandle {

    private static final Log	logger					= LogFactory
            .getLog(TripHotelDuplicateOrderDataProcessHandle.class);

    public TripHotelDuplicateOrderDataProcessHandle(final Map<String, Object> paramMap) {
        super(paramMap);
    }
    /**
     * In and out dates must be in yyyy-MM-dd form. A parse failure raises an exception that the
     * catch in handleRequest turns into an empty result for all users.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    @Override
    public Object handleRequest(final Map<String, Object> dataMap, final IPageCache pageCache) {
        try {
            final Set<String> duplicateData = (Set<String>) dataMap.get("filterSummaryTag");
            final Map<Long, List<DuplicateOrder>> userIdMap = new HashMap<>(16);
            // 本期酒店订单
            final List<DuplicateOrder> hotelOrders = new ArrayList<>(16);
            // 退票单
            List<String> refundOrders = new ArrayList<>(16);

            for (String duplicateDatum : duplicateData) {
                // The $ is escaped because split takes a regex, where $ is an anchor.
                final String[] split = duplicateDatum.split("\\$");

                // 校验数组
                if (!TripBoardsUtil.isIndexValid(split, 12)) {
                    // Records rejected by TripBoardsUtil.isIndexValid for index 12 are skipped
                    // before any field is read.
                    continue;
                }
                String totalAmount = split[1];
                // Records whose amount field equals ConvertUtil.getOrderAmountInit() are dropped
                // here, so they count neither as orders nor as refunds.
                if (new BigDecimal(totalAmount).compareTo(ConvertUtil.getOrderAmountInit())==0){
                    continue;
                }
                // A "T" record only adds field 9 to the refund list and is then skipped by the
                // next check. extractDateRanges compares these values with each order's parent
                // order number.
                if ("T".equals(split[4])) {
                    refundOrders.add(split[9]);
                }
                if (!"O".equals(split[4])) {
                    continue;
                }
                final String userId = split[10];
                // A non-numeric user id throws here, which abandons the whole loop and lands in
                // the empty-result catch.
                final long userIdLong = Long.parseLong(userId);

                final DuplicateOrder duplicateOrder = new DuplicateOrder(split[12], split[4],
                        split[7], split[8], split[9], split[11], split[6], split[5]);

                // Each order gets its own mutable list, so merge can use it as the first value for
                // a new user or add it to an existing user's list.
                final List<DuplicateOrder> datas = new ArrayList<>(2);
                datas.add(duplicateOrder);
                hotelOrders.add(duplicateOrder);

                // 3. 按员工分组
                userIdMap.merge(userIdLong, datas, (exist, newData) -> {
                    exist.addAll(newData);
                    return exist;
                });
            }

            final JSONArray returnArray = new JSONArray();
            final Set<Long> ids = userIdMap.keySet();
            // One query covers all grouped user ids. The map is read by user id to fill each row's
            // "number", and "" is used when the user is absent.
            final Map<Object, DynamicObject> useInfoMap = BusinessDataServiceHelper.loadFromCache(
                    "bos_user", "number", new QFilter[]{new QFilter("id", "in", ids)});

            // 4. 处理每个用户的重复订单
            processDuplicateOrders(userIdMap, hotelOrders, returnArray, useInfoMap, refundOrders);

            final JSONObject returnJson = new JSONObject();
            returnJson.put("others", returnArray);

            setDataResult(returnJson);

        } catch (final Exception ex) {
            logger.error("酒店重复订单报错:", ex);
            final JSONObject returnJson = new JSONObject();
            returnJson.put("others", new JSONArray());
            setDataResult(returnJson);
        }

        return getDataResult();
    }

    /**
     * 处理重复订单逻辑
     * @param userIdMap 用户ID和订单映射
     * @param hotelOrders 所有酒店订单
     * @param returnArray 返回结果数组
     * @param useInfoMap 用户信息映射
     * @param refundOrders 退票单
     */
    public void processDuplicateOrders(Map<Long, List<DuplicateOrder>> userIdMap, List<DuplicateOrder> hotelOrders, 
                                       JSONArray returnArray, Map<Object, DynamicObject> useInfoMap, List<String> refundOrders) {
        // rank is passed through buildAndAddDuplicateOrderJson so numbering continues across users
        // in HashMap iteration order. For example, two rows for one user and three for the next
        // give ranks 1 to 5.
        int rank = 0;

        for (Map.Entry<Long, List<DuplicateOrder>> entry : userIdMap.entrySet()) {

            List<DuplicateOrder> orders = entry.getValue();

            // 提取日期范围
            List<Tuple<String, DateRange>> datesPairs = extractDateRanges(orders, refundOrders);

            // 检查是否有重复订单
            if (datesPairs.size() > 1) {
                // This point is reached only with two or more unrefunded orders. The ranges are
                // copied into a new list, so sorting them in findOverlappingRanges leaves
                // datesPairs unchanged.
                List<DateRange> dateRanges = datesPairs.stream().map(obj -> obj.item2).collect(Collectors.toList());

                List<DateRange> overlappingRanges = findOverlappingRanges(dateRanges);

                if (!overlappingRanges.isEmpty()) {
                    // 查找重复的订单号
                    List<String> overlappingOrders = findOverlappingOrders(datesPairs, overlappingRanges);

                    // Order numbers are looked up in hotelOrders, which holds every user's orders.
                    // Any entry there with a matching number is emitted, whichever user it came
                    // from.
                    if (!overlappingOrders.isEmpty()) {
                        // 过滤出重复的订单
                        List<DuplicateOrder> overlappingDatas = filterOrdersByNumbers(hotelOrders, overlappingOrders);

                        if (overlappingDatas.isEmpty()) continue;

                        // 构建并添加到返回结果
                        rank = buildAndAddDuplicateOrderJson(overlappingDatas, rank, returnArray,
                                useInfoMap.get(entry.getKey()) == null ? "" : useInfoMap.get(entry.getKey()).getString("number"));
                    }
                }
            }
        }
    }

    /**
     * 提取订单的日期范围
     * @param orders 订单列表
     * @param refundOrders 退票单
     * @return 订单号和日期范围的元组列表
     */
    private List<Tuple<String, DateRange>> extractDateRanges(List<DuplicateOrder> orders, List<String> refundOrders) {
        // Orders whose parent number is in the refund set are left out before any date is parsed,
        // so a refunded stay is never flagged.
        List<Tuple<String, DateRange>> datesPairs = new ArrayList<>(orders.size());
        Set<String> refundOrderSet = new HashSet<>(refundOrders);
        for (DuplicateOrder order : orders) {
            if (refundOrderSet.contains(order.getParentOrderNum())) {
                continue;
            }
            DateRange dateRange = new DateRange(
                    LocalDate.parse(order.getInDate(), DATE_FORMATTER),
                    LocalDate.parse(order.getOutDate(), DATE_FORMATTER)
            );
            datesPairs.add(Tuple.create(order.getOrderNum(), dateRange));
        }
        return datesPairs;
    }
    
    /**
     * 查找重复的订单号
     * @param datesPairs 日期范围数据
     * @param overlappingRanges 重叠的日期范围
     * @return 重复的订单号列表
     */
    private List<String> findOverlappingOrders(List<Tuple<String, DateRange>> datesPairs, List<DateRange> overlappingRanges) {
        // Ranges are matched by equal start and end dates, not by object identity. Every order
        // that shares the dates of an overlapping range is returned.
        return datesPairs.stream()
                .filter(pair -> overlappingRanges.stream()
                        .anyMatch(overlap -> pair.item2.getStart().isEqual(overlap.getStart()) && 
                                           pair.item2.getEnd().isEqual(overlap.getEnd()))
                )
                .map(obj -> obj.item1)
                .collect(Collectors.toList());
    }
    
    /**
     * 根据订单号过滤订单
     * @param orders 所有订单
     * @param orderNumbers 订单号列表
     * @return 过滤后的订单列表
     */
    private List<DuplicateOrder> filterOrdersByNumbers(List<DuplicateOrder> orders, List<String> orderNumbers) {
        return orders.stream()
                .filter(order -> orderNumbers.contains(order.getOrderNum()))
                .collect(Collectors.toList());
    }
    
    /**
     * 构建并添加重复订单信息到返回数组
     * @param overlappingDatas 重复的订单数据
     * @param rank 当前排名
     * @param returnArray 返回结果数组
     * @param userNumber 用户编号
     * @return 更新后的排名
     */
    private int buildAndAddDuplicateOrderJson(List<DuplicateOrder> overlappingDatas, int rank, JSONArray returnArray, String userNumber) {
        for (DuplicateOrder data : overlappingDatas) {
            JSONObject duplicateJson = new JSONObject();
            // rank is incremented before use, so rows continue from the passed value plus one. The
            // final value is returned so the next user continues from it.
            rank++;
            duplicateJson.put("rank", rank);
            duplicateJson.put("user", data.getTravelName());
            duplicateJson.put("date", data.getInDate());
            duplicateJson.put("cityName", data.getCityName());
            duplicateJson.put("hotelName", data.getHotelName());
            duplicateJson.put("order", data.getOrderNum());
            duplicateJson.put("number", userNumber);

            returnArray.add(duplicateJson);
        }
        return rank;
    }

    @Override
    public Boolean getZipper() {
        return Boolean.TRUE;
    }

    @Override
    public Boolean isNeedDB() {
        return Boolean.FALSE;
    }

    /**
     * Sorts the list in place by start date and sweeps it once, keeping in previous the range with
     * the latest end so far. A range that starts on or after that end only touches it, so
     * check-out and check-in on the same day is not an overlap. Each overlap adds both ranges, so
     * entries can repeat: A = day 1–5, B = day 2–3 and C = day 4–6 yield A, B, A, C. Callers only
     * test membership, so repeats do no harm.
     */
    private static List<DateRange> findOverlappingRanges(List<DateRange> dateRanges) {
        // 如果列表为空或只有一个区间，直接返回原列表
        if (dateRanges.isEmpty() || dateRanges.size() == 1) {
            return dateRanges;
        }

        // 按照起始日期排序
        dateRanges.sort(Comparator.comparing(DateRange::getStart));

        List<DateRange> overlappingRanges = new ArrayList<>();

        // 遍历所有区间，与此前结束最晚的区间比较，判断是否重叠
        DateRange previous = dateRanges.get(0);
        for (int i = 1; i < dateRanges.size(); i++) {
            DateRange current = dateRanges.get(i);

            // 判断是否重叠
            if (current.getStart().isAfter(previous.getEnd()) || current.getStart().isEqual(previous.getEnd())) {
                if (current.getEnd().isAfter(previous.getEnd())) {
                    previous = current;
                }
                continue;
            }

            // 如果重叠，则添加该区间
            overlappingRanges.add(previous);
            overlappingRanges.add(current);
            if (current.getEnd().isAfter(previous.getEnd())) {
                previous = current;
            }
        }

        return overlappingRanges;
    }
}
