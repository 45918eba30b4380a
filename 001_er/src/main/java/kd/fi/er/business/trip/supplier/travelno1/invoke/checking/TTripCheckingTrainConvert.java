/*
 * Fills a train checking bill detail model from one order JSON and its bill head JSON. The common
 * checking fields are set first, then route, times, seat and amounts, and the model is appended to
 * the caller's list.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 火车票对账单明细转换
 */
public class TTripCheckingTrainConvert {

    /**
     * 按明细与账单头填充模型，加入调用方的列表并返回该列表
     */
    public static List<AbstractCheckingBillDetailModel> convert(TrainCheckingBillDetailModel trainCheckingModel, JSONObject headJson,
            JSONObject orderJson, List<AbstractCheckingBillDetailModel> checkingBillDetailModels) {
        TTripCheckingCommonConvert.buildCheckingCommonData(trainCheckingModel, orderJson, headJson);
        trainCheckingModel.setOrderStatus(orderJson.getString("payStateName"));
        // The vendor name field takes the shiftNo value.
        trainCheckingModel.setVendorname(orderJson.getString("shiftNo"));
        // startAddress and arriveAddress fill both the city fields and the address fields, so each
        // pair holds the same text.
        trainCheckingModel.setDepartCity(orderJson.getString("startAddress"));
        trainCheckingModel.setArriveCity(orderJson.getString("arriveAddress"));
        trainCheckingModel.setDepartAddress(orderJson.getString("startAddress"));
        trainCheckingModel.setArriveAddress(orderJson.getString("arriveAddress"));
        trainCheckingModel.setDepartTime(TripCommonUtil.convertToDate(orderJson.getString("travelTime")));
        trainCheckingModel.setArriveTime(TripCommonUtil.convertToDate(orderJson.getString("arriveTime")));
        // The seat name in cabin is looked up in trainSeatMap, and a name missing from the map
        // gives a null seat code.
        trainCheckingModel.setTrainseat(TTripPropMapping.trainSeatMap().get(orderJson.getString("cabin")));
        trainCheckingModel.setTicketPrice(orderJson.getBigDecimal("ticketTotalMoney"));
        trainCheckingModel.setServiceFee(orderJson.getBigDecimal("serviceFee"));
        // handleChargeFee goes into the refund amount and insuranceMoney into the assurance
        // amount.
        trainCheckingModel.setRefundamount(orderJson.getBigDecimal("handleChargeFee"));
        trainCheckingModel.setAssuranceAmount(orderJson.getBigDecimal("insuranceMoney"));
        // The bill period is read from the head JSON, not from the order.
        trainCheckingModel.setBillPeriod(TripCommonUtil.convertToDate(headJson.getString("billPeriod")));
        trainCheckingModel.setServiceFeePaytype(TTripPropMapping.payTypeMap().get(orderJson.getString("serveFeePayType")));
        // The integer invoiceType is mapped by dealInvoiceType into the pricing type.
        trainCheckingModel.setPriceBillingType(TripCommonUtil.dealInvoiceType(orderJson.getInteger("invoiceType")));
        checkingBillDetailModels.add(trainCheckingModel);
        return checkingBillDetailModels;
    }
}
