/*
 * Builds a vehicle order model from one order JSON, setting the common order fields first and then
 * the car-specific fields.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 差旅壹号 用车订单转换：用车制度名称（productLevel）用于匹配用车类型设置
 */
public class TTripOrderCarConvert {

    /**
     * A new model is created on each call, so the method keeps no state between orders.
     */
    public static VehicleOrderModel convert(JSONObject orderJson) {
        VehicleOrderModel model = new VehicleOrderModel();
        new TTripOrderCommonConvert().buildOrderCommonData(model, orderJson);
        model.setBookedname(orderJson.getString("orderUserName"));
        // The passenger field holds the passenger's external staff number, and passegername holds
        // the name.
        model.setPasseger(orderJson.getString("passengerOutStaffNo"));
        model.setPassegername(orderJson.getString("passengersName"));
        model.setCityName(orderJson.getString("startCity"));
        model.setDepartAddress(orderJson.getString("startAddress"));
        model.setArriveAddress(orderJson.getString("arriveAddress"));
        model.setUseTime(TripCommonUtil.convertToDate(orderJson.getString("travelTime")));
        model.setVendorName(orderJson.getString("finallySupplyName"));
        // The car control type is filled from productLevel.
        model.setCarControlType(orderJson.getString("productLevel"));
        model.setDistance(orderJson.getString("mileage"));
        model.setDealAmount(orderJson.getBigDecimal("ticketTotalMoney"));
        model.setServiceFee(orderJson.getBigDecimal("serviceFee"));
        // The over-standard description is taken from overBookingReason.
        model.setOverDesc(orderJson.getString("overBookingReason"));
        return model;
    }
}
