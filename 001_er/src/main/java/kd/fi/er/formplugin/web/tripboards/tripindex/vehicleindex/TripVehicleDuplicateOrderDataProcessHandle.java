/*
 * Finds suspected duplicate vehicle orders as the second handle in the chain that dealRestIndex
 * builds. It parses the "$"-separated order strings from "filterSummaryTag", groups them by user
 * id and drops canceled orders and orders tied to a refund. For each user it then flags orders
 * whose in-date times lie within 120 minutes of a neighbouring order. Flagged orders of type "O"
 * become ranked JSON rows carrying the user's number from bos_user, and the rows are returned
 * under "others".
 */
package kd.fi.er.formplugin.web.tripboards.tripindex.vehicleindex;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

public class TripVehicleDuplicateOrderDataProcessHandle extends TripVehicleDistanceSpreadDataProcessHandle {

    private static final Log logger = LogFactory.getLog(TripVehicleDuplicateOrderDataProcessHandle.class);

    /**
     * Pattern used to parse each order's in-date, e.g. "yyyy-MM-dd HH:mm:ss" text with a space
     * between date and time.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public TripVehicleDuplicateOrderDataProcessHandle(Map<String, Object> paramMap) {
        super(paramMap);
        setNeedYoY(Boolean.FALSE);
    }

    @Override
    public Object handleRequest(Map<String, Object> dataMap, IPageCache pageCache) {
        try{
            // Order strings collected by dealRestIndex from the month-filtered records.
            Set<String> duplicateData = (Set<String>) dataMap.get("filterSummaryTag");
            Map<Long,List<DuplicateOrder>> userIdMap = new HashMap<>(16);
            List<DuplicateOrder> vehicleOrders = new ArrayList<>(16);
            BigDecimal orderAmountInit = ConvertUtil.getOrderAmountInit();
            for (String duplicateDatum : duplicateData) {
                String[] split = duplicateDatum.split("\\$");
                if (!TripBoardsUtil.isIndexValid(split,1))
                    continue;
                String totalAmount = split[1];
                // Skips initial-amount orders and strings without field 10, which the constructor
                // below reads as a BigDecimal. A non-numeric user id in field 9 throws and lands
                // in the catch.
                if (new BigDecimal(totalAmount).compareTo(orderAmountInit) == 0 || !TripBoardsUtil.isIndexValid(split,10))
                    continue;
                String userId = split[9];
                long userIdLong = Long.parseLong(userId);
                DuplicateOrder duplicateOrder = new DuplicateOrder(split[7],split[5],split[4],split[3],split[6],split[8],new BigDecimal(split[10]));

                // Status is set only when field 14 exists; orders without it keep no status and so
                // are never treated as canceled.
                if (TripBoardsUtil.isIndexValid(split,14))
                    duplicateOrder.setOrderStatus(split[14]);
                List<DuplicateOrder> datas = new ArrayList<>(2);
                datas.add(duplicateOrder);
                vehicleOrders.add(duplicateOrder);
                // Appends the order to the user's existing list, or stores the new one-element
                // list for a first order.
                userIdMap.merge(userIdLong,datas, (exist, newData) -> {
                    exist.addAll(newData);
                    return exist;
                });
            }

            JSONArray returnArray = new JSONArray();

            Set<Long> ids = userIdMap.keySet();
            // User numbers for all grouped users are fetched in one cached load keyed by id.
            Map<Object,DynamicObject> useInfoMap = BusinessDataServiceHelper.loadFromCache("bos_user", "number",
                    new QFilter[]{new QFilter("id", "in", ids)});
            processDuplicateOrders(userIdMap,vehicleOrders, returnArray, useInfoMap);
            JSONObject returnJson = new JSONObject();
            returnJson.put("others",returnArray);
            setDataResult(returnJson);
        } catch (Exception ex){
            logger.error("用车疑似重复订单报错:",ex);
            JSONObject returnJson = new JSONObject();
            returnJson.put("others",new JSONArray());
            setDataResult(returnJson);
        }
        return getDataResult();
    }

    public  void processDuplicateOrders(Map<Long, List<DuplicateOrder>> userIdMap,List<DuplicateOrder> vehicleOrders, JSONArray returnArray, Map<Object, DynamicObject> useInfoMap) {
        // Rank carries across users, so rows are numbered 1..n over the whole result, not
        // restarted per user.
        int rank = 0;
        // Collects the parent numbers of refund orders (type "T"). Removing every order whose
        // parent is in this set also removes the refund orders themselves.
        Set<String> refundOrders = vehicleOrders.stream()
                .filter(obj -> "T".equals(obj.getOrderType())).map(DuplicateOrder::getParentOrderNum).collect(Collectors.toSet());
        Set<String> cancelOrders = vehicleOrders.stream()
                .filter(obj -> "Canceled".equals(obj.getOrderStatus())).map(DuplicateOrder::getOrderNum).collect(Collectors.toSet());
        // On a repeated order number the first order seen is kept.
        Map<String,DuplicateOrder> orderMap = vehicleOrders.stream()
                .collect(Collectors.toMap(DuplicateOrder::getOrderNum, order -> order,(exist,newData) -> exist));

        for (Map.Entry<Long, List<DuplicateOrder>> entry : userIdMap.entrySet()) {
            List<DuplicateOrder> orders = entry.getValue();
            // Removal edits the lists held in userIdMap directly.
            orders.removeIf(obj -> cancelOrders.contains(obj.getOrderNum()));
            orders.removeIf(obj -> refundOrders.contains(obj.getParentOrderNum()));
            List<Tuple<String, DateRange>> datesPairs = extractDateRanges(orders);
            // A user needs at least two remaining orders before a pair can be compared.
            if(datesPairs.size() > 1){
                List<DateRange> dateRanges = datesPairs.stream().map(obj -> obj.item2).collect(Collectors.toList());
                List<DateRange> overlappingTimesWithinTwoHours = findOverlappingTimesWithinTwoHours(dateRanges);
                if (!overlappingTimesWithinTwoHours.isEmpty()) {
                    List<String> overlappingOrders = findOverlappingOrders(datesPairs, overlappingTimesWithinTwoHours);
                    if (!overlappingOrders.isEmpty()) {
                        List<DuplicateOrder> overlappingDatas = overlappingOrders.stream().
                                map(orderMap::get).filter(Objects::nonNull).collect(Collectors.toList());
                        // When the user is not found in bos_user the row's number is an empty
                        // string.
                        rank = buildAndAddDuplicateOrderJson(overlappingDatas, rank, returnArray, useInfoMap.get(entry.getKey()) == null ? "" : useInfoMap.get(entry.getKey()).getString("number"));
                    }
                }
            }
        }
    }

    /**
     * Only orders of type "O" become rows, and each row takes the next rank, e.g. starting at 3
     * and adding two rows returns 5.
     */
    private int buildAndAddDuplicateOrderJson(List<DuplicateOrder> overlappingDatas, int rank,JSONArray returnArray, String userNumber) {
        for (DuplicateOrder data : overlappingDatas) {
            if(!"O".equals(data.getOrderType())){
                continue;
            }
            JSONObject duplicateJson = new JSONObject();
            rank++;
            duplicateJson.put("rank", rank);
            duplicateJson.put("user", data.getTravelName());
            duplicateJson.put("cityName", data.getCityName());
            duplicateJson.put("distance", data.getDistance());
            duplicateJson.put("orderNum", data.getOrderNum());
            duplicateJson.put("number", userNumber);
            returnArray.add(duplicateJson);
        }
        return rank;
    }

    /**
     * Matches orders by equal start and end time, so every order sharing a flagged in-date time is
     * returned, not only the one that was compared.
     */
    private List<String> findOverlappingOrders(List<Tuple<String, DateRange>> datesPairs, List<DateRange> overlappingRanges) {
        return datesPairs.stream()
                .filter(pair -> overlappingRanges.stream().anyMatch(overlap ->
                        pair.item2.getStartTime().isEqual(overlap.getStartTime()) &&
                                pair.item2.getEndTime().isEqual(overlap.getEndTime())))
                .map(obj -> obj.item1)
                .collect(Collectors.toList());
    }

    private List<Tuple<String, DateRange>> extractDateRanges(List<DuplicateOrder> orders) {
        List<Tuple<String, DateRange>> datesPairs = new ArrayList<>(orders.size());
        for (DuplicateOrder order : orders) {
            // Start and end are both the in-date, so each range is a single instant.
            DateRange dateRange = new DateRange(LocalDateTime.parse(order.getInDate(), DATE_FORMATTER),
                    LocalDateTime.parse(order.getInDate(), DATE_FORMATTER));
            datesPairs.add(Tuple.create(order.getOrderNum(), dateRange));
        }
        return datesPairs;
    }

    /**
     * Sorts the caller's list in place, then compares only neighbours by start time. For 09:00,
     * 10:30 and 13:00, the first gap of 90 minutes flags both times, while the second gap of 150
     * minutes flags nothing more. toMinutes truncates, so a gap of 120 minutes 59 seconds still
     * counts as 120.
     */
    public static List<DateRange> findOverlappingTimesWithinTwoHours(List<DateRange> times) {
        // 确保 times 是排序过的
        times.sort(Comparator.comparing(DateRange::getStartTime));
        List<LocalDateTime> overlappingTimes = new ArrayList<>(times.size());
        List<DateRange> returnOverlappingDateRanges = new ArrayList<>(times.size());

        // 遍历所有相邻的时间点对
        for (int i = 0; i < times.size() - 1; i++) {
            LocalDateTime time1 = times.get(i).getStartTime();
            LocalDateTime time2 = times.get(i + 1).getStartTime();
            Duration duration = Duration.between(time1, time2);

            // 检查时间间隔是否不超过120分钟
            if (duration.toMinutes() <= 120) {
                // A time already added as the later half of the previous pair is not added again
                // when it starts the next flagged pair.
                if (!overlappingTimes.contains(time1)) {
                    overlappingTimes.add(time1);
                    returnOverlappingDateRanges.add(times.get(i));
                }
                overlappingTimes.add(time2);
                returnOverlappingDateRanges.add(times.get(i + 1));
            }
        }
        return returnOverlappingDateRanges;
    }

    @Override
    public Boolean getZipper() {
        return Boolean.TRUE;
    }

    @Override
    public Boolean isNeedDB() {
        return Boolean.FALSE;
    }
}
