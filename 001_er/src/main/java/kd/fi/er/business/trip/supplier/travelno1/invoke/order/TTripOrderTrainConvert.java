/*
 * Builds a train order model from one order JSON, setting the common order fields first and then
 * status, people, route, times, seat and amounts.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.TrainOrderModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 差旅壹号 火车票订单转换
 */
public class TTripOrderTrainConvert {

    public static TrainOrderModel convert(JSONObject orderJson) {
        TrainOrderModel model = new TrainOrderModel();
        new TTripOrderCommonConvert().buildOrderCommonData(model, orderJson);
        model.setOrderStatus(orderJson.getString("payStateName"));
        model.setBookedname(orderJson.getString("orderUserName"));
        // The passenger field holds the external staff number, and passegername holds the
        // passenger's name.
        model.setPasseger(orderJson.getString("passengerOutStaffNo"));
        model.setPassegername(orderJson.getString("passengersName"));
        model.setVendorName(orderJson.getString("shiftNo"));
        // Start and arrive addresses fill both the city fields and the address fields.
        model.setDepartCity(orderJson.getString("startAddress"));
        model.setArriveCity(orderJson.getString("arriveAddress"));
        model.setDepartAddress(orderJson.getString("startAddress"));
        model.setArriveAddress(orderJson.getString("arriveAddress"));
        model.setDepartTime(TripCommonUtil.convertToDate(orderJson.getString("travelTime")));
        model.setArriveTime(TripCommonUtil.convertToDate(orderJson.getString("arriveTime")));
        // A seat name missing from trainSeatMap leaves the seat code null.
        model.setTrainseat(TTripPropMapping.trainSeatMap().get(orderJson.getString("cabin")));
        model.setTicketPrice(orderJson.getBigDecimal("ticketTotalMoney"));
        model.setServiceFee(orderJson.getBigDecimal("serviceFee"));
        // handleChargeFee becomes the refund amount.
        model.setRefundamount(orderJson.getBigDecimal("handleChargeFee"));
        model.setOverDesc(orderJson.getString("overBookingReason"));
        return model;
    }
}
