/*
 * Sets the order fields shared by every product type from one order JSON: supplier, dates, type
 * enums, order numbers and amounts. Each product converter calls buildOrderCommonData first and
 * then adds its own fields.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.order;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 差旅壹号 订单通用字段转换（与结算明细的通用字段一致）
 */
public class TTripOrderCommonConvert {

    /**
     * 订单号后拼接出行人编号（为空时用出行人姓名）的分隔符
     */
    private static final String SPLIT_SIGN = "-";

    public void buildOrderCommonData(AbstractOrderModel orderModel, JSONObject orderJson) {
        orderModel.setServer(Supplier.CHAILVYIHAO.name());
        orderModel.setOaBillNum(orderJson.getString("corporationApplyNo"));
        // orderDate and happendDate both come from tradeTime.
        orderModel.setOrderDate(TripCommonUtil.convertToDate(orderJson.getString("tradeTime")));
        orderModel.setHappendDate(TripCommonUtil.convertToDate(orderJson.getString("tradeTime")));
        orderModel.setOrderType(TTripPropMapping.getOrderTypeEnumByKey(orderJson.getString("productSubTypeName")));
        orderModel.setOperationType(TTripPropMapping.getOperationTypeEnumByKey(orderJson.getString("productType")));
        orderModel.setProductType(TTripPropMapping.getPayTypeEnumByKey(orderJson.getString("payType")));
        // Only a travelType of "1", in any case, gives A; null or any other value gives B.
        orderModel.setOrderNatrue("1".equalsIgnoreCase(orderJson.getString("travelType")) ? AbstractOrderModel.OrderNatrue.A : AbstractOrderModel.OrderNatrue.B);
        String productType = orderJson.getString("productType");
        // Product types 1, 3, 6 and 11 give sort A, and every other value, including null, gives
        // B.
        orderModel.setOrderSort("1".equals(productType) || "3".equals(productType) || "6".equals(productType) || "11".equals(productType)
                ? AbstractOrderModel.OrderSort.A : AbstractOrderModel.OrderSort.B);
        orderModel.setSourceBookedId(orderJson.getString("orderUserOutStaffNo"));
        String travelerNo = orderJson.getString("passengerOutStaffNo");
        // A blank or missing staff number falls back to the passenger name. For example, orderId
        // "1001" with staff number "E7" gives "1001-E7", and with a blank staff number and name
        // "P" it gives "1001-P".
        String joinNo = travelerNo != null && !travelerNo.trim().isEmpty() ? travelerNo : orderJson.getString("passengersName");
        orderModel.setOrderNum(orderJson.getString("orderId") + SPLIT_SIGN + joinNo);
        String parentNum = orderJson.getString("originalOrderId");
        // For example, originalOrderId "900" with joinNo "E7" gives parent "900-E7". Without an
        // original order id, the order is its own parent.
        if (parentNum != null && !parentNum.trim().isEmpty()) {
            orderModel.setParentOrderNum(parentNum + SPLIT_SIGN + joinNo);
        } else {
            orderModel.setParentOrderNum(orderModel.getOrderNum());
        }
        // Missing amounts count as zero. For example, orderMoney 500 and productRealClearingMoney
        // 120 give a personal fee of 120 and a total of 500 - 120 = 380.
        BigDecimal personalFee = orderJson.getBigDecimal("productRealClearingMoney") == null ? BigDecimal.ZERO
                : orderJson.getBigDecimal("productRealClearingMoney");
        orderModel.setPersonalFee(personalFee);
        BigDecimal orderMoney = orderJson.getBigDecimal("orderMoney") == null ? BigDecimal.ZERO : orderJson.getBigDecimal("orderMoney");
        orderModel.setTotalAmount(orderMoney.subtract(personalFee));
        orderModel.setServiceFeePaytype(TTripPropMapping.payTypeMap().get(orderJson.getString("serveFeePayType")));
        orderModel.setUniqueId(orderJson.getString("keyId"));
    }
}
