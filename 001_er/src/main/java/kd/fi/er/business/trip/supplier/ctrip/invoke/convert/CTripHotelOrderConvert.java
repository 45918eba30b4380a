/*
 * Turns one CTrip hotel order record into hotel order models. It makes one model per traveler in
 * ClientInfo, plus a refund copy per traveler for cancelled orders. A null record returns an empty
 * list. Records whose status is outside the three accepted values, or whose pay type is not in
 * PAY_TYPE_LIST, also return an empty list before any traveler is mapped. A template is filled
 * from the top-level fields, then cloned per traveler, and each clone's amount is set from
 * ConvertUtil.getOrderAmountInit.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.CTripHotelUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ActionLocalCache;

import org.apache.commons.lang.StringUtils;

/**
 * 携程酒店订单转换
 */
public class CTripHotelOrderConvert {

    private final static Log logger = LogFactory.getLog(CTripHotelOrderConvert.class);

    /**
     * These are the only pay types accepted by the filter in convert. Arrays.asList gives a
     * fixed-size list.
     */
    public final static List<String> PAY_TYPE_LIST = Arrays.asList("公司账户", "第三方账户");

    /**
     * Order numbers get a "-n" positional suffix when there are several travelers. A refund copy
     * adds "-T1" after that, for example "X-2-T1".
     */
    public static List<AbstractOrderModel> convert(JSONObject hotelObject) throws CloneNotSupportedException {
        if (hotelObject == null) {
            return new ArrayList<>();
        }

        List<AbstractOrderModel> orders = new ArrayList<>(4);

        HotelOrderModel hotelOrderModel = new HotelOrderModel();

        // The same cached switch as the settlement conversion. Here it only decides whether a
        // traveler's pre-approval number overrides JourneyNo.
        boolean paramValue = ActionLocalCache.get().get("Split_hotel_settlement", "Split_hotel_settlement",
                ()->TripSyncConfigUtil.getBoolean("Split_hotel_settlement", Boolean.TRUE));

        //仅处理已成交、已付款、已取消的订单
        String orderStatus = (String) hotelObject.getOrDefault("OrderStatus","");
        if (!Arrays.asList("已成交", "已付款", "已取消").contains(orderStatus)) {
            return orders;
        }

        hotelOrderModel.setServer(Supplier.XIECHENG.name());

        //过滤支付方式,非公司账户、第三方账户的数据不处理
        String payType = (String) hotelObject.getOrDefault("PayType","");
        if (!PAY_TYPE_LIST.contains(payType)) {
            // A pay type outside PAY_TYPE_LIST drops the whole order.
            return new ArrayList<>();
        }

        // 交易时间
        hotelOrderModel.setOrderDate(hotelObject.getDate("OrderDate"));
        // 单据编号
        hotelOrderModel.setOrderNum((String) hotelObject.getOrDefault("OrderID",""));
        //主订单号
        hotelOrderModel.setParentOrderNum((String) hotelObject.getOrDefault("OrderID",""));
        // 订单类型
        hotelOrderModel.setOrderType(AbstractOrderModel.OrderType.O);
        // 业务日期
        hotelOrderModel.setHappendDate(hotelObject.getDate("OrderDate"));
        // 订单状态
        hotelOrderModel.setOrderStatus(setOrderStatus(orderStatus));
        // 订单性质
        hotelOrderModel.setOrderNatrue(setOrderNatrue((String) hotelObject.getOrDefault("Corp_payType","")));
        // 交易类型
        hotelOrderModel.setProductType(setProductType(payType));
        /*
         * 低价原因
         */
        hotelOrderModel.setOverDesc((String) hotelObject.getOrDefault("LowPriceRC_VV",""));

        // IsDomestic must be present and true for operation type A and sort A. If it is false or
        // absent, they are E and B.
        if (null != hotelObject.getBoolean("IsDomestic") && hotelObject.getBoolean("IsDomestic")) {
            hotelOrderModel.setOperationType(AbstractOrderModel.OperationType.A);
            hotelOrderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
        } else {
            hotelOrderModel.setOperationType(AbstractOrderModel.OperationType.E);
            hotelOrderModel.setOrderSort(AbstractOrderModel.OrderSort.B);
        }

        // 申请单
        hotelOrderModel.setOaBillNum((String) hotelObject.getOrDefault("JourneyNo", ""));
        // 预订人ID
        hotelOrderModel.setSourceBookedId((String) hotelObject.getOrDefault("PreEmployeeID",""));
        // 预订人
        hotelOrderModel.setBookedName((String) hotelObject.getOrDefault("PreEmployeeName",""));
        // 出行人
        hotelOrderModel.setTravelerName((String) hotelObject.getOrDefault("ClientName",""));
        hotelOrderModel.setCityName((String) hotelObject.getOrDefault("CityName",""));
        //酒店名称
        hotelOrderModel.setHotelName((String) hotelObject.getOrDefault("HotelName",""));
        //酒店地址
        hotelOrderModel.setHotelAddress((String) hotelObject.getOrDefault("Address", ""));
        //入住日期
        hotelOrderModel.setCheckinDate(TripCommonUtil.convertToDate((String) hotelObject.getOrDefault("StartTime","")));
        //离店日期
        hotelOrderModel.setCheckoutDate(TripCommonUtil.convertToDate((String) hotelObject.getOrDefault("EndTime","")));
        // 房间类型
        hotelOrderModel.setRoomStyleName((String) hotelObject.getOrDefault("RoomName",""));
        //房间数量
        hotelOrderModel.setRoomCount(hotelObject.getIntValue("RoomQuantity"));
        //计价单位
        hotelOrderModel.setPriceBillingType(CTripHotelUtil.dealInvoiceType(hotelObject));

        // An empty or missing ClientInfo gives an empty list, even for an order that passed both
        // filters.
        JSONArray travelers = hotelObject.getJSONArray("ClientInfo");
        travelers = travelers == null ? new JSONArray() : travelers;
        int size = travelers.size();
        for (int j = 0; j < size; j++) {
            HotelOrderModel hotelTravelersOrderModel = (HotelOrderModel) hotelOrderModel.clone();
            JSONObject traveler = travelers.getJSONObject(j);
            if (null == traveler) {
                continue;
            }
            String journeyID = traveler.getOrDefault("ClientPreApprovalNo","").toString();
            // The traveler's pre-approval number overrides JourneyNo only when splitting is off
            // and the number is not blank.
            if (StringUtils.isNotBlank(journeyID) && !paramValue) {
                hotelTravelersOrderModel.setOaBillNum(journeyID);
            }
            hotelTravelersOrderModel.setSourceTravelerId((String) traveler.getOrDefault("EmployeeID",""));
            hotelTravelersOrderModel.setTravelerName((String) traveler.getOrDefault("ClientName",""));
            // Amounts are never read from the order record. Each traveler row starts from the
            // initial amount.
            hotelTravelersOrderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());
            if (size > 1) {
                hotelTravelersOrderModel.setOrderNum(hotelOrderModel.getOrderNum() + "-" + (j+1));
            }
            orders.add(hotelTravelersOrderModel);

            // 已取消的订单额外生成一条退订单
            if (orderStatus.equals("已取消")) {
                // The refund copy is cloned from the traveler row, so it inherits the traveler
                // fields and the positional order number.
                HotelOrderModel hotelRefundOrderModel = (HotelOrderModel)hotelTravelersOrderModel.clone();
                hotelRefundOrderModel.setOrderNum(hotelRefundOrderModel.getOrderNum() + "-T1");
                // The refund's order and business dates are the conversion time, not values from
                // the record.
                hotelRefundOrderModel.setOrderDate(new Date());
                hotelRefundOrderModel.setOrderType(AbstractOrderModel.OrderType.T);
                hotelRefundOrderModel.setHappendDate(new Date());
                hotelRefundOrderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());
                // A non-empty ActualDepartureTime replaces the refund's check-in date.
                Object actualDepartureTime = traveler.get("ActualDepartureTime");
                if (null != actualDepartureTime && !((String)actualDepartureTime).isEmpty()) {
                    hotelRefundOrderModel.setCheckinDate(
                            TripCommonUtil.convertToDate((String)actualDepartureTime));
                }
                orders.add(hotelRefundOrderModel);
            }
        }

        return orders;
    }

    /**
     * Since convert has already filtered the pay type against PAY_TYPE_LIST, this returns A for
     * every order it handles.
     */
    private static AbstractOrderModel.ProductType setProductType(String payType) {

        switch (payType) {
            case "公司账户":
            case "第三方账户":
                return AbstractOrderModel.ProductType.A;
            default:
                return AbstractOrderModel.ProductType.B;
        }
    }


    /**
     * Only 公费 maps to A. Any other text, including a missing value, maps to B.
     */
    private static AbstractOrderModel.OrderNatrue setOrderNatrue(String corp_payType) {

        switch (corp_payType) {
            case "公费":
                return AbstractOrderModel.OrderNatrue.A;
            default:
                return AbstractOrderModel.OrderNatrue.B;
        }
    }

    /**
     * Unknown status text maps to null. The status filter in convert keeps that case from arising
     * there.
     */
    private static HotelOrderModel.OrderStatus setOrderStatus(String orderStatus) {
        switch (orderStatus) {
            case "确认中":
            case "已提交":
            case "未提交":
                return HotelOrderModel.OrderStatus.C;
            case "已成交":
                return HotelOrderModel.OrderStatus.G;
            case "已取消":
                return HotelOrderModel.OrderStatus.I;
            case "已确认":
            case "已付款":
            case "已收款":
                return HotelOrderModel.OrderStatus.E;
            default: return null;
        }
    }
}
