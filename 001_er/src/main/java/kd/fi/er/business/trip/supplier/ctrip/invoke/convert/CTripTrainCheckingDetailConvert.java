/*
 * Turns one Ctrip train settlement record into a single TrainCheckingBillDetailModel, returned in
 * a one-element list. convert pulls the order, passenger, ticket and detail sections through
 * getObject, so an absent section behaves as an empty object and every read falls back to its
 * default. It first fills the identity, people, date and route fields, then the amounts, where the
 * settlement type decides how the total and the personal share are split. No state is kept between
 * calls.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CTripPropMapping;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 火车票结算明细转换：一条结算记录（TrainSettlementOrder、TrainSettlementPassenger、TrainSettlementTicket、
 * TrainSettlementDetail）转一条火车票结算明细；订单号为 订单号-乘客-到达城市-明细类型-明细子类型。
 */
public class CTripTrainCheckingDetailConvert {

    private CTripTrainCheckingDetailConvert() {
    }

    public static List<TrainCheckingBillDetailModel> convert(JSONObject settlementInfoDetailObject) {
        // Each settlement record yields exactly one model, so the list is sized for one entry.
        List<TrainCheckingBillDetailModel> detailsList = new ArrayList<>(1);
        JSONObject orderInfo = getObject(settlementInfoDetailObject, "TrainSettlementOrder");
        JSONObject passengerInfo = getObject(settlementInfoDetailObject, "TrainSettlementPassenger");
        JSONObject ticketInfo = getObject(settlementInfoDetailObject, "TrainSettlementTicket");
        JSONObject detailInfo = getObject(settlementInfoDetailObject, "TrainSettlementDetail");

        TrainCheckingBillDetailModel model = new TrainCheckingBillDetailModel();
        // OrderId is used twice: as the parent order number and as the first part of the composite
        // order number below.
        String orderID = orderInfo.getOrDefault("OrderId", "").toString();
        String passengerName = passengerInfo.getOrDefault("PassengerName", "").toString();
        String arriveCity = ticketInfo.getOrDefault("ArrivalCityName", "").toString();
        String detailType = detailInfo.getOrDefault("DetailType", "").toString();
        String subDetailType = detailInfo.getOrDefault("SubDetailType", "").toString();
        // Appending the detail type and subtype keeps order numbers distinct for several detail
        // rows that share one order, passenger and arrival city, for example two rows that differ
        // only in SubDetailType.
        model.setOrderNum(CorpSync.splicOrderNumNotype(orderID, passengerName, arriveCity) + "-" + detailType + "-" + subDetailType);
        model.setParentordernum(orderID);
        model.setServer(Supplier.XIECHENG.name());
        model.setBatchno(detailInfo.getOrDefault("BatchNo", "").toString());
        model.setSubBatchno(detailInfo.getOrDefault("SubAccCheckBatchNo", "").toString());
        // getIntValue gives 0 when AccountID is absent.
        model.setAccountID(orderInfo.getIntValue("AccountID"));
        model.setBookedname(orderInfo.getOrDefault("UserName", "").toString());
        model.setSourceBookedId(orderInfo.getOrDefault("PreEmployeeID", "").toString());
        model.setPassegername(passengerName);
        model.setPasseger(passengerInfo.getOrDefault("EmployeeID", "").toString());
        model.setOaBillNum(orderInfo.getOrDefault("JouneryID", "").toString());
        // The order date and the happened date use the same millisecond pattern as the departure
        // and arrival times below; how a blank or non-matching string comes out depends on
        // TripCommonUtil.strToDate.
        Date orderDate = TripCommonUtil.strToDate(orderInfo.getOrDefault("TargetDate", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
        model.setOrderDate(orderDate);
        Date happendDate = TripCommonUtil.strToDate(detailInfo.getOrDefault("Createtime", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
        model.setHappendDate(happendDate);
        model.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.A);
        model.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
        String settlementType = detailInfo.getOrDefault("SettlementType", "").toString();
        // For settlement type N, the branch below overwrites this mapped value with ProductType.B.
        model.setProductType(CTripPropMapping.setProductType(settlementType));
        model.setOrderType(CTripPropMapping.setOrderType(detailType));

        model.setDepartAddress(ticketInfo.getOrDefault("DepartureStationName", "").toString());
        model.setArriveAddress(ticketInfo.getOrDefault("ArrivalStationName", "").toString());
        model.setDepartCity(ticketInfo.getOrDefault("DepartureCityName", "").toString());
        model.setArriveCity(arriveCity);
        model.setDepartTime(TripCommonUtil.strToDate(ticketInfo.getOrDefault("DepartureDate", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS"));
        model.setArriveTime(TripCommonUtil.strToDate(ticketInfo.getOrDefault("ArrivalDate", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS"));
        model.setVendorname(ticketInfo.getOrDefault("TrainName", "").toString());
        // The seat name is looked up in the TTripPropMapping seat table; a name with no entry
        // leaves the seat null.
        model.setTrainseat(TTripPropMapping.trainSeatMap().get(ticketInfo.getOrDefault("FirstSeatTypeName", "").toString()));

        // Read once here because both settlement branches use it.
        BigDecimal realAmountHasPost = TripClassUtil.getDefaultBigDecimal(detailInfo.getBigDecimal("RealAmountHasPost"));
        // Only N and M set the total and the personal fee; any other settlement type leaves both
        // as the model's defaults. Example for N: RealAmountHasPost 105.5 and PostServiceFee 5
        // give a total of 5.00 and a personal fee of 100.50.
        if ("N".equals(settlementType)) {
            // 个人支付：结算金额只有后付服务费，其余为个人承担
            BigDecimal postServiceFee = TripClassUtil.getDefaultBigDecimal(detailInfo.getBigDecimal("PostServiceFee"));
            model.setTotalAmount(postServiceFee.setScale(2, BigDecimal.ROUND_HALF_UP));
            model.setPersonalFee(realAmountHasPost.subtract(postServiceFee).setScale(2, BigDecimal.ROUND_HALF_UP));
            model.setProductType(AbstractOrderModel.ProductType.B);
        } else if ("M".equals(settlementType)) {
            // 月结：结算金额为含后付的实收金额，个人承担为个人支付的票款、服务费与其它费用
            model.setTotalAmount(realAmountHasPost.setScale(2, BigDecimal.ROUND_HALF_UP));
            // Example for M: personal ticket fee 100, service fee 2 and other fee 0.5 add up to a
            // personal fee of 102.50, while the total is RealAmountHasPost rounded half-up to two
            // places.
            BigDecimal personalFee = TripClassUtil.getDefaultBigDecimal(detailInfo.getBigDecimal("PersonalPayTicketFee"))
                    .add(TripClassUtil.getDefaultBigDecimal(detailInfo.getBigDecimal("PersonalPayServiceFee")))
                    .add(TripClassUtil.getDefaultBigDecimal(detailInfo.getBigDecimal("PersonalPayOtherFee")));
            model.setPersonalFee(personalFee.setScale(2, BigDecimal.ROUND_HALF_UP));
        }
        model.setServiceFeePaytype("1");
        // 服务费 = 车票服务费 + 改签服务费 + 后付服务费
        model.setServiceFee(TripClassUtil.getDefaultBigDecimal(detailInfo.getBigDecimal("ServerFee"))
                .add(TripClassUtil.getDefaultBigDecimal(detailInfo.getBigDecimal("ReBookingServiceFee")))
                .add(TripClassUtil.getDefaultBigDecimal(detailInfo.getBigDecimal("PostServiceFee"))));
        model.setRefundamount(TripClassUtil.getDefaultBigDecimal(detailInfo.getBigDecimal("TrainOtherFee")));
        model.setAssuranceAmount(TripClassUtil.getDefaultBigDecimal(detailInfo.getBigDecimal("InsuranceFee")));
        model.setTicketPrice(TripClassUtil.getDefaultBigDecimal(detailInfo.getBigDecimal("TicketPrice")));
        // When DetailType is absent, the status lookup key falls back to "O", not to the empty
        // string used for the order number and order type; a type with no entry in the map sets a
        // null status.
        model.setOrderStatus(CTripPropMapping.ctripTrainOrderStatusMap().get(detailInfo.getOrDefault("DetailType", "O").toString()));
        detailsList.add(model);
        return detailsList;
    }

    /**
     * Returns an empty object for a missing or null section, so convert can call getOrDefault on
     * every section without checking it.
     */
    private static JSONObject getObject(JSONObject parent, String key) {
        JSONObject object = parent.getJSONObject(key);
        return object == null ? new JSONObject() : object;
    }
}
