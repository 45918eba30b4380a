/*
 * Fills a vehicle checking bill detail model from one order JSON and its bill head JSON. The
 * common fields set by TTripCheckingCommonConvert come first, then the car-specific fields, and
 * the model is appended to the caller's list.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 用车对账单明细转换：用车制度名称（productLevel）作为出行方式，用于匹配用车类型设置
 */
public class TTripCheckingCarConvert {

    /**
     * 按明细与账单头填充模型，加入调用方的列表并返回该列表
     */
    public static List<AbstractCheckingBillDetailModel> convert(VehicleCheckingBillDetailModel carCheckingModel, JSONObject headJson,
            JSONObject orderJson, List<AbstractCheckingBillDetailModel> checkingBillDetailModels) {
        // Common fields are set first, so any field that is also set below ends up with the value
        // set below.
        TTripCheckingCommonConvert.buildCheckingCommonData(carCheckingModel, orderJson, headJson);
        carCheckingModel.setOrderstatus(orderJson.getString("payStateName"));
        carCheckingModel.setTravelWays(orderJson.getString("productLevel"));
        carCheckingModel.setCityName(orderJson.getString("startCity"));
        carCheckingModel.setDepartAddress(orderJson.getString("startAddress"));
        carCheckingModel.setArriveAddress(orderJson.getString("arriveAddress"));
        // Time strings are turned into dates by TripCommonUtil.convertToDate.
        carCheckingModel.setUseTime(TripCommonUtil.convertToDate(orderJson.getString("travelTime")));
        carCheckingModel.setVendorname(orderJson.getString("finallySupplyName"));
        carCheckingModel.setDistance(orderJson.getString("mileage"));
        carCheckingModel.setDealAmount(orderJson.getBigDecimal("ticketTotalMoney"));
        carCheckingModel.setServiceFee(orderJson.getBigDecimal("serviceFee"));
        // The bill period comes from the head JSON rather than the order, so every detail of one
        // bill shares it.
        carCheckingModel.setBillPeriod(TripCommonUtil.convertToDate(headJson.getString("billPeriod")));
        // payTypeMap holds only the codes "1" and "2", so any other or missing value gives null.
        carCheckingModel.setServiceFeePaytype(TTripPropMapping.payTypeMap().get(orderJson.getString("serveFeePayType")));
        // invoiceType is read as an Integer and mapped to a pricing type by dealInvoiceType.
        carCheckingModel.setPriceBillingType(TripCommonUtil.dealInvoiceType(orderJson.getInteger("invoiceType")));
        // The list passed in is mutated and also returned, so callers can either use the return
        // value or ignore it.
        checkingBillDetailModels.add(carCheckingModel);
        return checkingBillDetailModels;
    }
}
