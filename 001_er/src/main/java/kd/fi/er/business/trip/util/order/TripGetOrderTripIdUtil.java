/*
 * Picks the trip entry row of a trip request that an order belongs to. Only "er_trainbill" has its
 * own matcher, GetTrainBillTripId; every other form id gets the primary key of the first trip row.
 */
package kd.fi.er.business.trip.util.order;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.trip.util.order.gettripid.GetTrainBillTripId;

/**
 * 订单匹配出差申请单行程：按订单单据标识选择匹配规则
 */
public class TripGetOrderTripIdUtil {

    private TripGetOrderTripIdUtil() {
    }

    /**
     * @param formId    订单单据标识
     * @param orderBill 订单
     * @param tripColl  出差申请单行程分录
     * @return 匹配的行程ID；没有行程时返回 null
     */
    public static Object getOrderTripId(String formId, DynamicObject orderBill, DynamicObjectCollection tripColl) {
        // Null or empty trip rows return null before the form id is looked at, so the matcher
        // always receives at least one row.
        if (tripColl == null || tripColl.isEmpty()) {
            return null;
        }
        if ("er_trainbill".equals(formId)) {
            return new GetTrainBillTripId().match(orderBill, tripColl);
        }
        // 其它订单没有单独的匹配规则，取第一条行程（与匹配不到时的取值一致）
        return tripColl.get(0).getPkValue();
    }
}
