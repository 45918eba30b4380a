/*
 * Fills a meal checking bill detail model from one order JSON and its bill head JSON on top of the
 * common checking fields, then appends it to the caller's list.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.MealCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 用餐对账单明细转换
 */
public class TTripCheckingMealConvert {

    /**
     * 按明细与账单头填充模型，加入调用方的列表并返回该列表
     */
    public static List<AbstractCheckingBillDetailModel> convert(MealCheckingBillDetailModel mealCheckingModel, JSONObject headJson,
            JSONObject orderJson, List<AbstractCheckingBillDetailModel> checkingBillDetailModels) {
        TTripCheckingCommonConvert.buildCheckingCommonData(mealCheckingModel, orderJson, headJson);
        // The restaurant name is read from shiftNo and the city from arriveAddress, the same keys
        // the meal order conversion uses.
        mealCheckingModel.setRestaurantName(orderJson.getString("shiftNo"));
        mealCheckingModel.setCityName(orderJson.getString("arriveAddress"));
        mealCheckingModel.setMealTime(TripCommonUtil.convertToDate(orderJson.getString("travelTime")));
        mealCheckingModel.setServiceFee(orderJson.getBigDecimal("serviceFee"));
        // The bill period comes from the head JSON and is shared by all details of the bill.
        mealCheckingModel.setBillPeriod(TripCommonUtil.convertToDate(headJson.getString("billPeriod")));
        // Only "1" and "2" map to a value here; anything else gives null.
        mealCheckingModel.setServiceFeePaytype(TTripPropMapping.payTypeMap().get(orderJson.getString("serveFeePayType")));
        checkingBillDetailModels.add(mealCheckingModel);
        return checkingBillDetailModels;
    }
}
