/*
 * Fills one hotel reconciliation detail model from an order JSON object and the statement header
 * JSON, then appends it to the caller's list. The shared common converter runs first, and the
 * hotel-specific fields are set after it. Several values come from generic order keys: shiftNo
 * holds the hotel name, cabin the room type, travelTime check-in and arriveTime check-out.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @Description 酒店对账单明细转换
 */
public class TTripCheckingHotelConvert {

  /**
   * Adds the given model instance itself to the passed list and returns that same list, so several
   * conversions can be gathered into one list.
   */
  public static List<AbstractCheckingBillDetailModel> convert(
      HotelCheckingBillDetailModel hotelCheckingModel, JSONObject headJson,
      JSONObject orderJson, List<AbstractCheckingBillDetailModel> checkingBillDetailModels) {
    // 通用信息
    TTripCheckingCommonConvert.buildCheckingCommonData(hotelCheckingModel, orderJson, headJson);
    // The pay state name is read once and used twice: to map the order status, and to detect the
    // balance-refund case below.
    String payStateName = orderJson.getString("payStateName");
    hotelCheckingModel.setOrderStatus(
        TTripPropMapping.getHotelOrderStatusEnumByKey(payStateName));
    hotelCheckingModel.setCityName(orderJson.getString("arriveAddress"));//取实际入住城市
    hotelCheckingModel.setHotelName(orderJson.getString("shiftNo"));
    hotelCheckingModel.setCheckindate(
        TripCommonUtil.convertToDate(orderJson.getString("travelTime")));
    // 离店时间：若产品存在离店时间变更时，取变更后的离店时间。
    String checkoutDateStr =
        StringUtils.isNotBlank(orderJson.getString("modifyEndTime"))
            ? orderJson.getString("modifyEndTime")
            : orderJson.getString("arriveTime");
    // The check-out date prefers modifyEndTime. For example, if modifyEndTime is blank and
    // arriveTime holds a date, the arriveTime date is used.
    hotelCheckingModel.setCheckoutdate(
        TripCommonUtil.convertToDate(checkoutDateStr));
    hotelCheckingModel.setRoomstylename(orderJson.getString("cabin"));
    hotelCheckingModel.setServiceFee(orderJson.getBigDecimal("serviceFee"));
    hotelCheckingModel.setRoomAmount(orderJson.getBigDecimal("ticketTotalMoney"));
    hotelCheckingModel.setBillPeriod(
        TripCommonUtil.convertToDate(headJson.getString("billPeriod")));
    hotelCheckingModel.setServiceFeePaytype(
        TTripPropMapping.payTypeMap().get(orderJson.getString("serveFeePayType")));
    // 发票类型
    hotelCheckingModel.setPriceBillingType(
        TripCommonUtil.dealInvoiceType(orderJson.getInteger("invoiceType")));
    // The comparison is against the localized resource text, so payStateName must match that text
    // exactly, with case counted.
    if (StringUtils.equals(
        ResManager.loadKDString("差额退款", "TTripPropMapping_19", "fi-er-business"), payStateName)) {
      // The unbook fee is set only for balance refunds. If handleChargeFee is missing, it becomes
      // zero instead of null.
      hotelCheckingModel.setUnbookfee(orderJson.get("handleChargeFee") == null
          ? BigDecimal.ZERO : orderJson.getBigDecimal("handleChargeFee"));
    }
    checkingBillDetailModels.add(hotelCheckingModel);
    return checkingBillDetailModels;
  }
}
