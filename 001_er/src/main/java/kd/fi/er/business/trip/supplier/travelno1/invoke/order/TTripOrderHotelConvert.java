/*
 * Builds a hotel order model from one order JSON, setting the common order fields first and then
 * status, guest, hotel, stay dates, room and amounts.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 差旅壹号 酒店订单转换
 */
public class TTripOrderHotelConvert {

    public static HotelOrderModel convert(JSONObject orderJson) {
        HotelOrderModel model = new HotelOrderModel();
        new TTripOrderCommonConvert().buildOrderCommonData(model, orderJson);
        String statusName = orderJson.getString("payStateName");
        // The name is mapped to a status enum, where unknown names give M, and the raw name is
        // also kept.
        model.setOrderStatus(TTripPropMapping.getHotelOrderStatusEnumByKey(statusName));
        model.setOrderStatusName(statusName);
        model.setBookedName(orderJson.getString("orderUserName"));
        model.setSourceTravelerId(orderJson.getString("passengerOutStaffNo"));
        model.setTravelerName(orderJson.getString("passengersName"));
        model.setHotelName(orderJson.getString("shiftNo"));
        model.setCityName(orderJson.getString("arriveAddress"));
        model.setCheckinDate(TripCommonUtil.convertToDate(orderJson.getString("travelTime")));
        // A non-blank modifyEndTime takes priority over arriveTime, so a modified end time
        // replaces the arrive time as the checkout date.
        String checkoutDate = orderJson.getString("modifyEndTime") != null && !orderJson.getString("modifyEndTime").trim().isEmpty()
                ? orderJson.getString("modifyEndTime") : orderJson.getString("arriveTime");
        model.setCheckoutDate(TripCommonUtil.convertToDate(checkoutDate));
        // The room style is read from cabin, and the room amount from ticketTotalMoney.
        model.setRoomStyleName(orderJson.getString("cabin"));
        model.setRoomAmount(orderJson.getBigDecimal("ticketTotalMoney"));
        model.setServiceFee(orderJson.getBigDecimal("serviceFee"));
        model.setOverDesc(orderJson.getString("overBookingReason"));
        return model;
    }
}
