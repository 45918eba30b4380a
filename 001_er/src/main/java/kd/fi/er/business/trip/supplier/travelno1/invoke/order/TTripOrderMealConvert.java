/*
 * Builds a meal order model from one order JSON, adding the restaurant, city, meal time and
 * service fee to the common order fields.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.MealOrderModel;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 差旅壹号 用餐订单转换
 */
public class TTripOrderMealConvert {

    public static MealOrderModel convert(JSONObject orderJson) {
        MealOrderModel model = new MealOrderModel();
        new TTripOrderCommonConvert().buildOrderCommonData(model, orderJson);
        // The restaurant name is read from shiftNo and the city from arriveAddress.
        model.setRestaurantName(orderJson.getString("shiftNo"));
        model.setCityName(orderJson.getString("arriveAddress"));
        model.setMealTime(TripCommonUtil.convertToDate(orderJson.getString("travelTime")));
        model.setServiceFee(orderJson.getBigDecimal("serviceFee"));
        return model;
    }
}
