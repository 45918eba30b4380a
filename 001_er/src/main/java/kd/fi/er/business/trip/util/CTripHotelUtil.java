/*
 * Reorders the traveler lists in Ctrip hotel checking-bill records so that all records sharing an
 * order ID list their travelers in the same order as that order's first record. handleHotelJson
 * groups the records by SettlementDetail.OrderID. It builds an employee-ID-to-position map from
 * the first record's OrderDetail.ClientDetailList. Each later record whose ID sequence differs
 * goes to dealDiffOrder, which rewrites its list in place. getEmployeeID supplies the key used
 * throughout, and dealInvoiceType separately maps a hotel's special-invoice flag to an integer
 * code.
 */
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * @ClassName: CTripHotelUtil
 * @Description: 携程酒店工具类
 */
public class CTripHotelUtil {


    /**
     * Mutates the records of the given array in place. Grouping casts each element to JSONObject
     * and reads its SettlementDetail child, so every element must be a JSONObject with that child,
     * or the stream throws.
     */
    public static void handleHotelJson(JSONArray detailCheckingBill) {
        //1.得到每个订单第一条记录的出行人信息，其余记录按其顺序重排
        List<String> dataList = Lists.newArrayListWithCapacity(detailCheckingBill.size());
        // dataList and sortMap are shared across orders and cleared at the start of each order, so
        // they always describe only the current order's reference record.
        Map<String, Integer> sortMap = Maps.newHashMapWithExpectedSize(16);
        /*
         * jsonObject:一条携程的对账文件，通过订单号（orderId）进行分类，如果多个订单号相同，则放入同一list中
         * */
        Map<String, List<Object>> orderIdMap = detailCheckingBill.stream().collect(Collectors.groupingBy(o -> ((JSONObject) o).getJSONObject("SettlementDetail").getString("OrderID")));
        Iterator<Map.Entry<String, List<Object>>> iterator = orderIdMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, List<Object>> entry = iterator.next();
            List<Object> orderList = entry.getValue();
            if (CollectionUtils.isEmpty(orderList)) {
                continue;
            }

            // groupingBy keeps encounter order, so the reference is the earliest record in the
            // input array with this order ID.
            Object o = orderList.get(0);
            JSONObject settlementInfoDetailObject = (JSONObject) o;
            JSONObject orderDetailObject = settlementInfoDetailObject.getJSONObject("OrderDetail");
            // A missing OrderDetail or ClientDetailList counts as an empty traveler list, which
            // leaves the reference map empty.
            orderDetailObject = orderDetailObject == null ? new JSONObject() : orderDetailObject;
            JSONArray travelers = orderDetailObject.getJSONArray("ClientDetailList");
            travelers = travelers == null ? new JSONArray() : travelers;
            dataList.clear();
            sortMap.clear();

            for (int i = 0; i < travelers.size(); i++) {
                String tmpEmployeeID = getEmployeeID(travelers, i);
                dataList.add(tmpEmployeeID);
                // If the reference lists an employee ID twice, its later position overwrites the
                // earlier one.
                sortMap.put(tmpEmployeeID, i);
            }

            // 同一订单的其余记录：出行人顺序与第一条不一致时按第一条的顺序重排
            for (int i = 1; i < orderList.size(); i++) {
                Object otherObject = orderList.get(i);
                JSONObject otherSettlementInfoDetailObject = (JSONObject) otherObject;
                JSONObject otherOrderDetailObject = otherSettlementInfoDetailObject.getJSONObject("OrderDetail");
                otherOrderDetailObject = otherOrderDetailObject == null ? new JSONObject() : otherOrderDetailObject;
                JSONArray otherTravelers = otherOrderDetailObject.getJSONArray("ClientDetailList");
                otherTravelers = otherTravelers == null ? new JSONArray() : otherTravelers;

                List<String> tmpList = Lists.newArrayListWithCapacity(otherTravelers.size());
                for (int z = 0; z < otherTravelers.size(); z++) {
                    tmpList.add(getEmployeeID(otherTravelers, z));
                }

                // Reference [A,B] against another record [B,A] compares "AB" with "BA" and
                // triggers a reorder. Records with identical sequences are left untouched.
                boolean equals = String.join("", tmpList).equals(String.join("", dataList));
                if (!equals) {
                    dealDiffOrder(sortMap, otherOrderDetailObject, otherTravelers);
                }
            }
        }
    }

    /**
     * Puts each traveler whose ID is in sortMap into a TreeMap keyed by its reference position,
     * then reads the map in ascending key order. Travelers with unknown IDs are left out, and for
     * repeated IDs only the last traveler is kept. Example: sortMap {A=0,B=1} and travelers
     * [B,A,C] give [A,B].
     */
    private static void dealDiffOrder(Map<String, Integer> sortMap, JSONObject orderDetailObject, JSONArray travelers) {
        Map<Integer, JSONObject> innerSortMap = Maps.newTreeMap();
        JSONArray finalTravelers = new JSONArray();
        for (int i = 0; i < travelers.size(); i++) {
            JSONObject traveler = travelers.getJSONObject(i);
            Integer index = sortMap.get(getEmployeeID(travelers, i));
            if (index != null) {
                innerSortMap.put(index, traveler);
            }
        }

        // When no traveler matches the reference, the original list stays instead of being
        // replaced with an empty one.
        if (!innerSortMap.isEmpty()) {
            Set<Map.Entry<Integer, JSONObject>> entries = innerSortMap.entrySet();
            for (Map.Entry<Integer, JSONObject> entry : entries) {
                finalTravelers.add(entry.getValue());
            }
            orderDetailObject.remove("ClientDetailList");
            orderDetailObject.put("ClientDetailList", finalTravelers);
        }


    }

    public static String getEmployeeID(JSONArray travelers, int i) {
        JSONObject traveler = travelers.getJSONObject(i);
        // A null slot yields "", so it compares as an empty employee ID.
        if (null == traveler) {
            return "";
        }
        return (String) traveler.getOrDefault("EmployeeID", "");
    }

    /**
     * "T" returns 2 and "F" returns 1. A missing, empty or any other value returns 9999.
     */
    @SdkDeprecated
    public static Integer dealInvoiceType(JSONObject hotelObject) {
        String isHasSpecialInvoice = (String) hotelObject.getOrDefault("IsHasSpecialInvoice", "");
        if (StringUtils.isEmpty(isHasSpecialInvoice)) {
            return 9999;
        }

        switch (isHasSpecialInvoice) {
            case "T":
                return 2;
            case "F":
                return 1;
            default:
                return 9999;
        }
    }
}
