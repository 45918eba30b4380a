/*
 * Turns one Ctrip car-order JSON object into a vehicle order model, returned in a list with at
 * most one entry. convert returns an empty list when BasicInfo is missing or empty, when
 * PaymentType is not ACCNT, or when OrderStatus differs from the G status key. Otherwise it fills
 * identity, booker, passenger, route and vehicle fields from BasicInfo, PassengerInfo and
 * OrderProduct. The private helpers map the payment type and fee type to enum values and join the
 * car control types into one string.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class CTripCarOrderConvert {
    private static final Log logger = LogFactory.getLog(CTripCarOrderConvert.class);

    /**
     * The payment type code an order must carry to be converted.
     */
    private static String ACCNT = "ACCNT";

    public static List<AbstractOrderModel> convert(JSONObject carObj) throws CloneNotSupportedException {
        List<AbstractOrderModel> carList = new ArrayList<>(4);
        VehicleOrderModel orderModel = new VehicleOrderModel();
        JSONObject basicInfo = carObj.getJSONObject("BasicInfo");
        basicInfo = basicInfo == null ? new JSONObject() : basicInfo;
        if (basicInfo != null && !basicInfo.isEmpty()) {
            // Fields set before the payment and status checks are thrown away with the model
            // whenever either check returns early.
            orderModel.setOrderNum(basicInfo.getOrDefault("OrderId", "").toString());
            orderModel.setParentOrderNum(basicInfo.getOrDefault("OrderId", "").toString());
            orderModel.setOrderDate(basicInfo.getDate("CreateTime"));
            orderModel.setServer(Supplier.XIECHENG.name());
            orderModel.setOrderType(AbstractOrderModel.OrderType.O);
            orderModel.setOaBillNum(basicInfo.getOrDefault("JouneryID", "").toString());
            orderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
            orderModel.setOrderNatrue(setOrderNatrue(basicInfo.getOrDefault("FeeType", "").toString()));
            if(!ACCNT.equals(basicInfo.getOrDefault("PaymentType", "").toString())) {
                return new ArrayList<>();
            }
            //只拉取订单状态是G的记录
            String orderStatus = basicInfo.getOrDefault("OrderStatus","").toString();
            // Logs the status of every order that reaches this point, including orders about to be
            // skipped.
            logger.info("商旅集成,携程订单,订单状态：" + orderStatus);
            if(!VehicleOrderModel.OrderStatus.G.getKey().equals(orderStatus)){
                return new ArrayList<>();
            }
            // Only ACCNT gets past the payment check above, so setProductType always yields A
            // here.
            orderModel.setProductType(setProductType(basicInfo.getOrDefault("PaymentType", "").toString()));
            // The booker comes from the PreEmployee fields and the passenger id from EmployeeId,
            // so the two can differ.
            orderModel.setBooknum(basicInfo.getOrDefault("PreEmployeeID", "").toString());
            orderModel.setSourceBookedId(basicInfo.getOrDefault("PreEmployeeID", "").toString());
            orderModel.setBookedname(basicInfo.getOrDefault("PreEmployeeName", "").toString());
            JSONArray paymentInfoList = carObj.getJSONArray("PaymentInfoList");
            paymentInfoList = paymentInfoList == null ? new JSONArray() : paymentInfoList;
            // The happened date and a zero deal amount are set only when PaymentInfoList has
            // entries; otherwise both stay unset.
            if (paymentInfoList != null && !paymentInfoList.isEmpty()) {
                orderModel.setHappendDate(basicInfo.getDate("CreateTime"));
                orderModel.setDealAmount(BigDecimal.ZERO);
            }
            orderModel.setOperationType(AbstractOrderModel.OperationType.C);
            orderModel.setOrderStatus(ConvertUtil.getEnum(orderStatus, VehicleOrderModel.OrderStatus.class));
            orderModel.setPaymentStatus(ConvertUtil.getEnum(basicInfo.getOrDefault("PaymentStatus","").toString(),
                    VehicleOrderModel.PaymentStatus.class));
            orderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());
            //服务费初始值为0
            orderModel.setServiceFee(BigDecimal.ZERO);
            // 取员工id
            orderModel.setPasseger(basicInfo.getOrDefault("EmployeeId", "").toString());
            JSONObject passengerInfo = carObj.getJSONObject("PassengerInfo");
            passengerInfo = passengerInfo == null ? new JSONObject() : passengerInfo;
            orderModel.setPassegername(passengerInfo.getOrDefault("PassengerName", "").toString());

            JSONObject orderProduct = carObj.getJSONObject("OrderProduct");
            orderProduct = orderProduct == null ? new JSONObject() : orderProduct;
            JSONObject departAddress = orderProduct.getJSONObject("DepartAddress");
            departAddress = departAddress == null ? new JSONObject() : departAddress;
            JSONObject arriveAddress = orderProduct.getJSONObject("ArriveAddress");
            arriveAddress = arriveAddress == null ? new JSONObject() : arriveAddress;
            JSONObject vehicle = orderProduct.getJSONObject("Vehicle");
            vehicle = vehicle == null ? new JSONObject() : vehicle;
            JSONArray carQuickControlList = orderProduct.getJSONArray("CarQuickControlList");//集合
            carQuickControlList = carQuickControlList == null ? new JSONArray() : carQuickControlList;
            // Missing sub-objects of OrderProduct were replaced with empty ones, so these lookups
            // fall back to empty strings instead of failing.
            orderModel.setUseTime(TripCommonUtil.convertToDate(orderProduct.getOrDefault("UseTime", "").toString()));
            orderModel.setDepartAddress(departAddress.getOrDefault("Address", "").toString());
            orderModel.setArriveAddress(arriveAddress.getOrDefault("Address", "").toString());
            orderModel.setVendorName(vehicle.getOrDefault("VendorName", "").toString());
            orderModel.setVehicleType(ConvertUtil.getEnum(vehicle.getOrDefault("VehicleId", "1").toString(),
                    VehicleOrderModel.VehicleType.class));//缺省车型为1
            orderModel.setCityName(departAddress.getOrDefault("CityName", "").toString());
            orderModel.setCarControlType(getCarControlType(carQuickControlList));
            orderModel.setDistance(orderProduct.getOrDefault("NormalDistance", "").toString());
            carList.add(orderModel);
        } else {
            return new ArrayList<>();
        }
        return carList;
    }

    /**
     * Joins each element's CarControlType with '-' and drops the trailing dash; for example, types
     * 1 and 3 give "1-3". An element without the key adds an empty segment, giving "-3" when only
     * the second has 3. Returns null for a null or empty array. Each element must be a JSON
     * object, or the cast throws.
     */
    private static String getCarControlType(JSONArray jsonArray) {
        if (jsonArray != null && !jsonArray.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            Iterator<Object> iterator = jsonArray.iterator();
            while (iterator.hasNext()) {
                JSONObject next = (JSONObject) iterator.next();
                sb.append(next.getOrDefault("CarControlType", "").toString());
                sb.append('-');
            }
            return sb.substring(0, sb.length() - 1);
        }
        return null;
    }


    /**
     * Maps payment type ACCNT to A and anything else to B.
     */
    private static AbstractOrderModel.ProductType setProductType(String productType) {
        if ("ACCNT".equals(productType)) {
            return AbstractOrderModel.ProductType.A;
        }
        return AbstractOrderModel.ProductType.B;

    }

    /**
     * Maps FeeType C to OrderNatrue A, and any other value, including the empty default, to B.
     */
    private static AbstractOrderModel.OrderNatrue setOrderNatrue(String orderNatrue) {
        if ("C".equals(orderNatrue)) {
            return AbstractOrderModel.OrderNatrue.A;
        }
        return AbstractOrderModel.OrderNatrue.B;
    }
}
