/*
 * Builds one flight reconciliation detail model from a statement detail JSON object and the header
 * JSON, then appends it to the caller's list. The common converter fills the shared fields first,
 * and flight fees, route, times and ticket data follow. handleChargeFee is routed to the refund or
 * change amount by productSubTypeName. A balance-refund pay state then writes the refund amount
 * again. Ticket status falls back to B, and the price billing type comes from the
 * supportDigitalltinerary flag.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

public class TTripCheckingPlaneConvert {

  /**
   * Mutates the given model and returns the same list it was given, with that model added at the
   * end.
   */
  public static List<AbstractCheckingBillDetailModel> covert(
      PlaneCheckingBillDetailModel planeCheckingBillDetailModel, JSONObject headJson,
      JSONObject checkingDetailJson,
      List<AbstractCheckingBillDetailModel> planeCheckingBillDetailModelList) {
    // 通用信息
    TTripCheckingCommonConvert.buildCheckingCommonData(planeCheckingBillDetailModel,
        checkingDetailJson, headJson);
    //机票单独信息
    String payStateName = checkingDetailJson.getString("payStateName");
    planeCheckingBillDetailModel.setOrderStatus(
        TTripPropMapping.getPlaneOrderStatusEnumByKey(payStateName));
    planeCheckingBillDetailModel.setAirportPrice(checkingDetailJson.getBigDecimal("airraxFee"));
    planeCheckingBillDetailModel.setFuelPrice(checkingDetailJson.getBigDecimal("airOilFee"));
    planeCheckingBillDetailModel.setServiceFee(checkingDetailJson.getBigDecimal("serviceFee"));
    // Precondition: calculateDiscount must be present and hold numeric text such as "0.85".
    // Otherwise the BigDecimal constructor throws and no model is added.
    planeCheckingBillDetailModel.setDiscount(
        new BigDecimal(checkingDetailJson.getString("calculateDiscount")));// 折扣
    //退款金额,改签金额 在退改签用
    if (ResManager.loadKDString("退票", "TTripCheckingPlaneConvert_0", "fi-er-business")
        .equalsIgnoreCase(checkingDetailJson.getString("productSubTypeName"))) {
      // The subtype comparison ignores case. When the subtype is neither refund nor change,
      // neither the refund amount nor the endorsement amount is set here.
      planeCheckingBillDetailModel.setRefundAmount(
          checkingDetailJson.getBigDecimal("handleChargeFee"));
    } else if (ResManager.loadKDString("改签", "TTripCheckingPlaneConvert_1", "fi-er-business")
        .equalsIgnoreCase(checkingDetailJson.getString("productSubTypeName"))) {
      planeCheckingBillDetailModel.setEndorsementAmount(
          checkingDetailJson.getBigDecimal("handleChargeFee"));
    }
    planeCheckingBillDetailModel.setAssuranceAmount(
        checkingDetailJson.getBigDecimal("insuranceMoney"));
    planeCheckingBillDetailModel.setBookedname(checkingDetailJson.getString("orderUserName"));
    planeCheckingBillDetailModel.setFromCityName(checkingDetailJson.getString("startAddress"));
    planeCheckingBillDetailModel.setToCityName(checkingDetailJson.getString("arriveAddress"));
    planeCheckingBillDetailModel.setFlightNo(checkingDetailJson.getString("shiftNo"));
    planeCheckingBillDetailModel.setTakeOffTime(
        TripCommonUtil.convertToDate(checkingDetailJson.getString("travelTime")));
    planeCheckingBillDetailModel.setLandingtime(
        TripCommonUtil.convertToDate(checkingDetailJson.getString("arriveTime")));
    planeCheckingBillDetailModel.setTicketNum(checkingDetailJson.getString("otherNo"));
    planeCheckingBillDetailModel.setCabinClass(checkingDetailJson.getString("productLevel"));
    planeCheckingBillDetailModel.setCabin(checkingDetailJson.getString("cabin"));
    planeCheckingBillDetailModel.setTicketPrice(
        checkingDetailJson.getBigDecimal("airTicketSalePrice"));
    planeCheckingBillDetailModel.setAirlineName(checkingDetailJson.getString("finallySupplyName"));
    // The lookup runs before the blank check, so a blank state is still passed to the mapping.
    PlaneOrderModel.TicketStatus ticketStatusName =
        TTripPropMapping.getPlaneTicketStatusEnumByKey(
            checkingDetailJson.getString("ticketNoState"));
    // If ticketNoState is blank or maps to no enum value, the ticket status is stored as the key
    // of status B. Otherwise it is the mapped key, converted to a string.
    planeCheckingBillDetailModel.setTicketstatus(
        StringUtils.isBlank(checkingDetailJson.getString("ticketNoState"))
        || ticketStatusName == null
            ? String.valueOf(PlaneOrderModel.TicketStatus.B.getKey())
            : String.valueOf(ticketStatusName.getKey()));
    planeCheckingBillDetailModel.setBillPeriod(
        TripCommonUtil.convertToDate(headJson.getString("billPeriod")));
    planeCheckingBillDetailModel.setServiceFeePaytype(
        TTripPropMapping.payTypeMap().get(checkingDetailJson.getString("serveFeePayType")));
    if (StringUtils.equals(
        ResManager.loadKDString("差额退款", "TTripPropMapping_19", "fi-er-business"), payStateName)) {
      // This runs after the subtype branch, so for a balance refund it replaces any refund amount
      // set above. A missing handleChargeFee gives zero.
      planeCheckingBillDetailModel.setRefundAmount(
          checkingDetailJson.get("handleChargeFee") == null
              ? BigDecimal.ZERO : checkingDetailJson.getBigDecimal("handleChargeFee"));
    }
    // Only "0" (paper, 3) and "1" (electronic, 28) set the billing type. Any other value, or a
    // missing flag, leaves it untouched here.
    if ("0".equals(checkingDetailJson.getString("supportDigitalltinerary"))) {
      planeCheckingBillDetailModel.setPriceBillingType(3);//纸质
    }
    if ("1".equals(checkingDetailJson.getString("supportDigitalltinerary"))) {
      planeCheckingBillDetailModel.setPriceBillingType(28);//电子
    }
    // The model is added only after every field is set, so the caller never gets a partly filled
    // entry from this method.
    planeCheckingBillDetailModelList.add(planeCheckingBillDetailModel);
    return planeCheckingBillDetailModelList;
  }


}
