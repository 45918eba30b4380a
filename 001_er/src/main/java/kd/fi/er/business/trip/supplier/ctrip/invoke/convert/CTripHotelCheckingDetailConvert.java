/*
 * Turns one CTrip hotel settlement record into hotel checking bill detail models. The record has
 * SettlementDetail, OrderDetail and HotelDetail sections, which fill a template model that is then
 * cloned once per traveler in ClientDetailList. The Split_hotel_settlement switch is cached per
 * action and defaults to true. When it is on, amounts are shared out across all travelers. When it
 * is off, only travelers whose ClientName matches the settlement's ClientName get rows, at full
 * amounts. A DetailType of "R" turns a traveler's row into a refund copy whose order number ends
 * in "-T1".
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.CTripHotelUtil;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang3.StringUtils;

public class CTripHotelCheckingDetailConvert {

    /**
     * Expects a non-null record, since its sections are read right away. Rows are only added
     * inside the traveler loop, so a missing or empty ClientDetailList gives an empty list.
     * CloneNotSupportedException comes from cloning the template model.
     */
    public static List<HotelCheckingBillDetailModel> convert(JSONObject settlementInfoDetailObject) throws CloneNotSupportedException {
        // 是否按入住人拆分酒店结算金额
        boolean paramValue = ActionLocalCache.get().get("Split_hotel_settlement", "Split_hotel_settlement",
                ()->TripSyncConfigUtil.getBoolean("Split_hotel_settlement", Boolean.TRUE));
        List<HotelCheckingBillDetailModel> details = new ArrayList<>(4);
        HotelCheckingBillDetailModel hotelCheckingBillDetailModel = new HotelCheckingBillDetailModel();
        JSONObject settlementDetailObject =
                settlementInfoDetailObject.getJSONObject("SettlementDetail");
        // A missing section becomes an empty object, so each later getOrDefault returns its
        // default instead of failing on null. The same holds for the order and hotel sections
        // below.
        settlementDetailObject = settlementDetailObject == null ? new JSONObject() : settlementDetailObject;
        /*
         * 订单详情
         */
        JSONObject orderDetailObject = settlementInfoDetailObject.getJSONObject("OrderDetail");
        orderDetailObject = orderDetailObject == null ? new JSONObject() : orderDetailObject;
        /*
         * 酒店详情
         */
        JSONObject hotelDetailObject = settlementInfoDetailObject.getJSONObject("HotelDetail");
        hotelDetailObject = hotelDetailObject == null ? new JSONObject() : hotelDetailObject;
        /*
         * 主订单号
         */
        hotelCheckingBillDetailModel.setParentordernum(settlementDetailObject.getOrDefault("OrderID", "").toString());
        /*
         * 申请单
         */
        String journeyID = orderDetailObject.getOrDefault("HotelRelatedJourneyNo", "").toString();
        hotelCheckingBillDetailModel.setOaBillNum(journeyID);
        /*
         * 账户批次号
         */
        hotelCheckingBillDetailModel
                .setBatchno(settlementDetailObject.getOrDefault("AccCheckBatchNo", "").toString());
        /*
         * 账单批次号
         */
        hotelCheckingBillDetailModel
                .setSubBatchno(settlementDetailObject.getOrDefault("SubAccCheckBatchNo", "").toString());

        hotelCheckingBillDetailModel.setServer(Supplier.XIECHENG.name());

        // fastjson's getIntValue gives 0 when AccountId is absent.
        hotelCheckingBillDetailModel.setAccountID(settlementDetailObject.getIntValue("AccountId"));
        /*
         * 出账日期
         */
        Date createTime = TripCommonUtil.strToDate(
                settlementDetailObject.getOrDefault("Createtime", "").toString(),
                "yyyy-MM-dd HH:mm:ss.SSS");
        /*
         * 交易日期
         */
        Date orderDate = TripCommonUtil.strToDate(
                orderDetailObject.getOrDefault("OrderDate", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS");
        hotelCheckingBillDetailModel.setOrderDate(orderDate);
        // The business date starts as the billing Createtime. The block below may replace it.
        hotelCheckingBillDetailModel.setHappendDate(createTime);
        //历史账单业务日期处理
        if(!TripSyncConfigUtil.getBoolean("ttrip_period_value",Boolean.TRUE)) {
            // When ttrip_period_value is false, the business date is taken from the batch number's
            // text after the last underscore. This only happens if that text is exactly 8
            // characters, read as yyyyMMdd. Otherwise Createtime stays. Non-digit text makes
            // Integer.parseInt throw NumberFormatException.
            String accCheckBatchNo= settlementDetailObject.getOrDefault("AccCheckBatchNo", "").toString();
            if(accCheckBatchNo.contains("_")) {
                String date = accCheckBatchNo.substring(accCheckBatchNo.lastIndexOf("_") + 1);
                if(date.length() == 8) {
                    Calendar cal = Calendar.getInstance();
                    // Subtracts 1 from the month because Calendar months count from 0, so "03"
                    // becomes 2.
                    cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)));
                    // Calendar.getInstance carries the current time of day, so the next four lines
                    // zero it to give midnight of the batch day.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    hotelCheckingBillDetailModel.setHappendDate(cal.getTime());
                }

            }

        }


        BigDecimal amount = TripClassUtil
                .getDefaultBigDecimal(settlementDetailObject.getBigDecimal("Amount"));
        /*
         * 酒店支付时的服务费
         */
        BigDecimal servicefee = TripClassUtil
                .getDefaultBigDecimal(settlementDetailObject.getBigDecimal("Servicefee"));
        BigDecimal extraCharge = TripClassUtil
                .getDefaultBigDecimal(settlementDetailObject.getBigDecimal("ExtraCharge"));
        /** 酒店预订佣金 */
        BigDecimal frontendServiceFee =
                TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("FrontendServiceFee"));
        // Express 快递费用
        BigDecimal expressFee = TripClassUtil.getDefaultBigDecimal(settlementDetailObject.getBigDecimal("ExpressFee"));
        //个人消费金额
        BigDecimal settlementPersonAmt = TripClassUtil.getDefaultBigDecimal(
                orderDetailObject.getBigDecimal("SettlementPersonAmt"));

        // Room amount is Amount minus FrontendServiceFee minus ExpressFee plus
        // SettlementPersonAmt, rounded half up to cents. For example, 300 - 15 - 0 + 50 gives
        // 335.00.
        hotelCheckingBillDetailModel.setRoomAmount(amount.subtract(frontendServiceFee).subtract(expressFee).add(settlementPersonAmt)
                .setScale(2, BigDecimal.ROUND_HALF_UP));
        // PayType	付款方式
        if ("Y".equals(settlementDetailObject.getOrDefault("PayType", "Y").toString())) {
            hotelCheckingBillDetailModel.setServiceFee(frontendServiceFee.add(servicefee).setScale(2, BigDecimal.ROUND_HALF_UP));
            hotelCheckingBillDetailModel
                    .setTotalAmount(amount.add(servicefee).add(extraCharge).setScale(2, BigDecimal.ROUND_HALF_UP));
        } else {
            // For any PayType other than "Y", both the service fee and the total equal Servicefee
            // alone.
            hotelCheckingBillDetailModel.setServiceFee(servicefee.setScale(2, BigDecimal.ROUND_HALF_UP));
            hotelCheckingBillDetailModel.setTotalAmount(servicefee.setScale(2, BigDecimal.ROUND_HALF_UP));
        }

        hotelCheckingBillDetailModel
                .setPersonalFee(settlementPersonAmt);

        hotelCheckingBillDetailModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);
        hotelCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.O);

        hotelCheckingBillDetailModel
                .setOrderNum(settlementDetailObject.getOrDefault("OrderID", "").toString());

        // A missing OrderStatus defaults to "Dealed", which maps to status G.
        String orderStatus =  orderDetailObject.getOrDefault("OrderStatus", "Dealed").toString();
        hotelCheckingBillDetailModel.setOrderStatus(setOrderStatus(orderStatus));

        // PayType defaults to "" here, so a missing value gives product type B.
        hotelCheckingBillDetailModel
                .setProductType(setProductType(settlementDetailObject.getOrDefault("PayType", "").toString()));

        hotelCheckingBillDetailModel
                .setSourceBookedId(orderDetailObject.getOrDefault("EmployeeID", "").toString());
        hotelCheckingBillDetailModel
                .setBookedname(orderDetailObject.getOrDefault("EmployeeName", "").toString());
        hotelCheckingBillDetailModel.setHotelName(hotelDetailObject.getOrDefault("HotelName", "").toString());
        hotelCheckingBillDetailModel.setServiceFeePaytype("1");
        // IsDomestic must be present and true for sort A and operation type A. If it is false or
        // absent, they are B and E.
        if (null != hotelDetailObject.getBoolean("IsDomestic") && hotelDetailObject.getBoolean("IsDomestic")) {
            hotelCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.A);
            hotelCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.A);
        } else {
            hotelCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.B);
            hotelCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.E);
        }
        hotelCheckingBillDetailModel.setCheckindate(
                TripCommonUtil.strToDate(orderDetailObject.getOrDefault("StartTime", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS"));
        hotelCheckingBillDetailModel.setCheckoutdate(
                TripCommonUtil.strToDate(orderDetailObject.getOrDefault("EndTime", "").toString(), "yyyy-MM-dd HH:mm:ss.SSS"));
        hotelCheckingBillDetailModel.setRoomstylename(orderDetailObject.getOrDefault("RoomName", "").toString());
        hotelCheckingBillDetailModel.setRoomcount(orderDetailObject.getIntValue("RoomQuantity"));
        hotelCheckingBillDetailModel.setCityName(hotelDetailObject.getOrDefault("CityName", "").toString());
        hotelCheckingBillDetailModel.setPriceBillingType(CTripHotelUtil.dealInvoiceType(orderDetailObject));

        // Each non-null traveler entry is a candidate row. Null entries are skipped.
        JSONArray travelers = orderDetailObject.getJSONArray("ClientDetailList");
        travelers = travelers == null ? new JSONArray() : travelers;
        int size = travelers.size();
        // The settlement-level client name is only used for matching when splitting is off.
        String clientName = settlementDetailObject.getOrDefault("ClientName", "").toString();
        for (int j = 0; j < size; j++ ){
            boolean breakFlag = false;
            // Each traveler gets its own clone to change. The shares below are always computed
            // from the template's untouched totals.
            HotelCheckingBillDetailModel checkingDetail =
                    (HotelCheckingBillDetailModel) hotelCheckingBillDetailModel.clone();
            if (null == checkingDetail) {
                continue;
            }
            JSONObject traveler = travelers.getJSONObject(j);
            if (null == traveler) {
                continue;
            }
            checkingDetail.setSourcetravelerid(traveler.getOrDefault("EmployeeID", "").toString());
            String tmpClientName = traveler.getOrDefault("ClientName", "").toString();
            checkingDetail.setTravelername(tmpClientName);
            if (paramValue) {
                // With a single traveler, the clone keeps the template's full amounts and plain
                // order number.
                if (size > 1) {
                    // Appends the 1-based position, giving order numbers such as "X-1", "X-2",
                    // "X-3".
                    checkingDetail.setOrderNum(hotelCheckingBillDetailModel.getOrderNum() + "-" + (j+1));
                    // Rounding down truncates each share to cents, and the
                    // first traveler takes the remainder. For example, 100.00 over 3 gives 33.33
                    // to travelers 2 and 3 and 100.00 - 66.66 = 33.34 to the first, so the shares
                    // sum back to the original.
                    BigDecimal amount_down = hotelCheckingBillDetailModel.getTotalAmount().divide(new BigDecimal(size), 2, BigDecimal.ROUND_DOWN);
                    BigDecimal service_down = hotelCheckingBillDetailModel.getServiceFee().divide(new BigDecimal(size), 2, BigDecimal.ROUND_DOWN);
                    BigDecimal room_down = hotelCheckingBillDetailModel.getRoomAmount().divide(new BigDecimal(size), 2, BigDecimal.ROUND_DOWN);
                    BigDecimal personal_down = hotelCheckingBillDetailModel.getPersonalFee().divide(new BigDecimal(size), 2, BigDecimal.ROUND_DOWN);
                    // 第一位入住人承担均摊后的尾差
                    if(j == 0){
                        // The remainder is total minus the rounded-down share times (size - 1).
                        // ROUND_DOWN truncates toward zero, so negative totals split the same way:
                        // -100.00 over 3 gives -33.33 to travelers 2 and 3 and -33.34 to the
                        // first.
                        BigDecimal amount_rest = hotelCheckingBillDetailModel.getTotalAmount().subtract(amount_down.multiply(new BigDecimal(size-1)));
                        BigDecimal service_rest = hotelCheckingBillDetailModel.getServiceFee().subtract(service_down.multiply(new BigDecimal(size-1)));
                        BigDecimal room_rest = hotelCheckingBillDetailModel.getRoomAmount().subtract(room_down.multiply(new BigDecimal(size-1)));
                        BigDecimal personal_rest = hotelCheckingBillDetailModel.getPersonalFee().subtract(personal_down.multiply(new BigDecimal(size-1)));
                        checkingDetail.setTotalAmount(amount_rest);
                        checkingDetail.setServiceFee(service_rest);
                        checkingDetail.setRoomAmount(room_rest);
                        checkingDetail.setPersonalFee(personal_rest);
                    }else{
                        checkingDetail.setTotalAmount(amount_down);
                        checkingDetail.setServiceFee(service_down);
                        checkingDetail.setRoomAmount(room_down);
                        checkingDetail.setPersonalFee(personal_down);
                    }
                }
            }else{
                // Without splitting, a row is made only for a traveler whose ClientName equals the
                // settlement's ClientName exactly. Two blank names also count as equal.
                if (tmpClientName.equals(clientName)) {
                    // Marks this traveler as the matched one, so that its row is added and the
                    // method returns below, unless it becomes a refund row.
                    breakFlag = true;
                    // The positional suffix is still applied when several travelers exist, even
                    // though only the matched one produces a row.
                    if (size > 1) {
                        checkingDetail.setOrderNum(hotelCheckingBillDetailModel.getOrderNum() + "-" + (j+1));
                    }
                    BigDecimal amount_down = hotelCheckingBillDetailModel.getTotalAmount();
                    BigDecimal service_down = hotelCheckingBillDetailModel.getServiceFee();
                    BigDecimal room_down = hotelCheckingBillDetailModel.getRoomAmount();
                    BigDecimal personal_down = hotelCheckingBillDetailModel.getPersonalFee();
                    checkingDetail.setTotalAmount(amount_down);
                    checkingDetail.setServiceFee(service_down);
                    checkingDetail.setRoomAmount(room_down);
                    checkingDetail.setPersonalFee(personal_down);
                    // 申请单
                    if (StringUtils.isNotBlank(traveler.getString("ClientPreApprovalNo"))) {
                        checkingDetail.setOaBillNum(traveler.getString("ClientPreApprovalNo"));
                    }
                    // For an "R" record, only the "-T1" refund copy is added. The continue skips
                    // the early return, so the loop keeps scanning and later matching travelers
                    // can add refund rows too.
                    if ("R".equals(settlementDetailObject.getOrDefault("DetailType", "").toString())) {
                        HotelCheckingBillDetailModel rCheckingDetail = (HotelCheckingBillDetailModel)checkingDetail.clone();
                        rCheckingDetail.setOrderNum(checkingDetail.getOrderNum() + "-T1");
                        rCheckingDetail.setOrderStatus(setOrderStatus(orderStatus));
                        rCheckingDetail.setOrderType(AbstractOrderModel.OrderType.T);
                        // A non-empty DepartureTime, read as yyyy-MM-dd, replaces the refund
                        // copy's check-in date.
                        Object actualDepartureTime = traveler.get("DepartureTime");
                        if (null != actualDepartureTime && !((String)actualDepartureTime).isEmpty()) {
                            rCheckingDetail.setCheckindate(TripCommonUtil.strToDate((String) actualDepartureTime, "yyyy-MM-dd"));
                        }
                        details.add(rCheckingDetail);
                        continue;
                    }
                }
            }
            // In split mode, each traveler of an "R" record produces just the refund copy, in
            // place of the normal row.
            if ("R".equals(settlementDetailObject.getOrDefault("DetailType", "").toString()) && paramValue) {
                HotelCheckingBillDetailModel rCheckingDetail = (HotelCheckingBillDetailModel)checkingDetail.clone();
                rCheckingDetail.setOrderNum(checkingDetail.getOrderNum() + "-T1");
                rCheckingDetail.setOrderStatus(setOrderStatus(orderStatus));
                rCheckingDetail.setOrderType(AbstractOrderModel.OrderType.T);
                Object actualDepartureTime = traveler.get("DepartureTime");
                if (null != actualDepartureTime && !((String)actualDepartureTime).isEmpty()) {
                    rCheckingDetail.setCheckindate(TripCommonUtil.strToDate((String) actualDepartureTime, "yyyy-MM-dd"));
                }
                details.add(rCheckingDetail);
            }else{
                // Without splitting, travelers that did not match add nothing.
                if (!paramValue && breakFlag) {
                    details.add(checkingDetail);
                }
                if(paramValue){
                    details.add(checkingDetail);
                }
                if (breakFlag) {
                    // Returns at the first non-refund match, so later travelers are never looked
                    // at.
                    return details;
                }
            }
        }
        // Reached after every traveler in split mode. Without splitting, it is reached when no
        // traveler matched or only refund rows were added.
        return details;
    }

    /**
     * Maps CTrip's English status strings to enum values. Any unknown text falls back to G, the
     * same as "Dealed".
     */
    private static HotelOrderModel.OrderStatus setOrderStatus(String orderStatus) {
        switch (orderStatus) {
            case "Wait":
            case "Submitted":
            case "UnSubmit":
                return HotelOrderModel.OrderStatus.C;
            case "Dealed":
                return HotelOrderModel.OrderStatus.G;
            case "Cancelled":
                return HotelOrderModel.OrderStatus.I;
            case "Confirmed":
            case "Paid":
                return HotelOrderModel.OrderStatus.E;
            default:
                return HotelOrderModel.OrderStatus.G;
        }
    }

    /**
     * "Y" maps to A. Anything else, including "", maps to B.
     */
    private static AbstractOrderModel.ProductType setProductType(String productType) {

        if ("Y".equals(productType)) {
            return AbstractOrderModel.ProductType.A;
        } else {
            return AbstractOrderModel.ProductType.B;
        }
    }

}
