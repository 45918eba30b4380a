/*
 * Turns one flight order JSON object from the travel supplier into a new PlaneOrderModel.
 * TTripOrderCommonConvert fills the shared order fields first. The flight-specific fields are then
 * copied key by key. Order status, ticket status and the over-standard flag are translated through
 * TTripPropMapping lookups. Refund or change fees are routed by the product subtype name, and a
 * balance-refund status sets the refund amount again from the same fee key.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.lang3.StringUtils;

public class TTripOrderPlaneConvert {

    /**
     * The JSON is only read. A missing key gives null for the string and BigDecimal getters used
     * here, except where a default is noted below.
     */
    public static PlaneOrderModel convert(JSONObject orderJson) {
        PlaneOrderModel planeOrderModel = new PlaneOrderModel();

        TTripOrderCommonConvert commonConvert = new TTripOrderCommonConvert();
        // This runs before every flight-specific setter, so for any field that both steps write,
        // the value set below wins.
        commonConvert.buildOrderCommonData(planeOrderModel, orderJson);

        //订票人姓名
        planeOrderModel.setBookedname(orderJson.getString("orderUserName"));
        //票号
        planeOrderModel.setTicketNum(orderJson.getString("otherNo"));
        //PNR
        planeOrderModel.setPnr(orderJson.getString("pNR"));
        //订单状态名称
        String statusName = orderJson.getString("payStateName");
        // The status enum is looked up by the display name itself. The raw name is kept as well,
        // so an unmapped name still shows in OrderStatusName.
        planeOrderModel.setOrderStatus(TTripPropMapping.getPlaneOrderStatusEnumByKey(statusName));
        planeOrderModel.setOrderStatusName(statusName);

        //机票状态
        PlaneOrderModel.TicketStatus ticketStatus = TTripPropMapping.getPlaneTicketStatusEnumByKey(orderJson.getString("ticketNoState"));
        // Falls back to TicketStatus.B when ticketNoState is blank or has no mapping, so the
        // ticket status is never left null here.
        planeOrderModel.setTicketStatus(StringUtils.isBlank(orderJson.getString("ticketNoState")) || ticketStatus == null ? PlaneOrderModel.TicketStatus.B : ticketStatus);
        //航空公司
        planeOrderModel.setAirlineName(orderJson.getString("finallySupplyName"));
        //航班号
        planeOrderModel.setFlightNo(orderJson.getString("shiftNo"));
        //乘机等级
        planeOrderModel.setCabinClass(orderJson.getString("productLevel"));
        planeOrderModel.setCabin(orderJson.getString("cabin"));
        //出发城市
        planeOrderModel.setFromCity(orderJson.getString("startAddress"));
        // City and city name both take startAddress, and the arrival pair below both take
        // arriveAddress; no separate city code is read.
        planeOrderModel.setFromCityName(orderJson.getString("startAddress"));
        //起飞时间
        planeOrderModel.setTakeoffTime(TripCommonUtil.convertToDate(orderJson.getString("travelTime")));
        //到达城市
        planeOrderModel.setToCity(orderJson.getString("arriveAddress"));
        planeOrderModel.setToCityName(orderJson.getString("arriveAddress"));
        //停落时间
        planeOrderModel.setLandingTime(TripCommonUtil.convertToDate(orderJson.getString("arriveTime")));
        //票面价
        planeOrderModel.setStandPrice(orderJson.getBigDecimal("thePositionPrice"));
        //折扣
        planeOrderModel.setDiscount(orderJson.getBigDecimal("calculateDiscount"));
        //机建金额
        planeOrderModel.setAirportPrice(orderJson.getBigDecimal("airraxFee"));
        //最低价
        planeOrderModel.setLowestPirce(orderJson.getBigDecimal("flightLowestPrice"));
        //服务费
        planeOrderModel.setServiceFee(orderJson.getBigDecimal("serviceFee"));
        //燃油费
        planeOrderModel.setFuelPrice(orderJson.getBigDecimal("airOilFee"));
        //机票销售价
        planeOrderModel.setTicketPrice(orderJson.getBigDecimal("airTicketSalePrice"));

        //退票
        if (ResManager.loadKDString("退票", "TTripOrderPlaneConvert_0", "fi-er-business", new Object[0]).equalsIgnoreCase(orderJson.getString("productSubTypeName"))) {
            // The subtype name is compared case-insensitively with the localized resource text.
            // The shared handleChargeFee and airTicketPref keys feed either the refund fields or,
            // in the branch below, the change fields, never both.
            planeOrderModel.setRefundAmount(orderJson.getBigDecimal("handleChargeFee"));
            planeOrderModel.setRefundReason(orderJson.getString("airTicketPref"));
            //改签
        } else if (ResManager.loadKDString("改签", "TTripOrderPlaneConvert_1", "fi-er-business", new Object[0]).equalsIgnoreCase(orderJson.getString("productSubTypeName"))) {
            planeOrderModel.setEndorsementAmount(orderJson.getBigDecimal("handleChargeFee"));
            planeOrderModel.setChangeReason(orderJson.getString("airTicketPref"));
        }
        //保险金额
        planeOrderModel.setAssuranceAmount(orderJson.getBigDecimal("insuranceMoney"));
        //计价方式：按是否支持电子行程单区分
        if ("0".equals(orderJson.getString("supportDigitalltinerary"))){
            // A supportDigitalltinerary of "0" gives billing type 3 and "1" gives 28. Any other
            // value or a missing key leaves the type as the common step set it.
            planeOrderModel.setPriceBillingType(3);
        }
        if ("1".equals(orderJson.getString("supportDigitalltinerary"))){
            planeOrderModel.setPriceBillingType(28);
        }

        //是否超标
        planeOrderModel.setOverflag(TTripPropMapping.planeOverFlagMap().get(orderJson.getString("isOverStandard")));
        //超标说明
        planeOrderModel.setOverDesc(orderJson.getString("overBookingReason"));
        if (StringUtils.equals(ResManager.loadKDString("差额退款", "TTripPropMapping_19", "fi-er-business", new Object[0]), statusName)) {
            // This applies when the status name equals the localized balance-refund text. It
            // replaces any refund amount set in the refund branch above, and a missing or null
            // handleChargeFee becomes zero rather than null.
            planeOrderModel.setRefundAmount(orderJson.get("handleChargeFee") == null ? BigDecimal.ZERO : orderJson.getBigDecimal("handleChargeFee"));
        }
        return planeOrderModel;

    }
}
