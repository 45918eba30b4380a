/*
 * Maps DiDi field values to order model enums. Every method is static and stateless, and each
 * falls back to a default value instead of throwing on null, blank-padded or unknown input.
 */
package kd.fi.er.business.trip.supplier.didi.systemexternal;

import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;

/**
 * 滴滴企业版 字段值与订单模型枚举的对照
 */
public class DiDiTripPropMapping {

    private DiDiTripPropMapping() {
    }

    /**
     * 支付方式：个人支付（0）为个人现付，其它（公司支付、混合支付）为公司月结
     */
    public static AbstractOrderModel.ProductType getPayTypeEnumByKey(String payType) {
        // Trimming makes " 0 " count as personal pay; null or any other value gives company
        // monthly settlement (A).
        if ("0".equals(payType == null ? null : payType.trim())) {
            return AbstractOrderModel.ProductType.B;
        }
        return AbstractOrderModel.ProductType.A;
    }

    /**
     * 账单中的支付方式，取值同订单
     */
    public static AbstractOrderModel.ProductType getPayTypeByStr(String payType) {
        // Delegates so that bills and orders always map the same payment value to the same product
        // type.
        return getPayTypeEnumByKey(payType);
    }

    /**
     * 车型：快车 600 为 A，优享 900 为 B，专车 100 为 C，豪华车 200 与商务车 400 为 D，其它为 A
     */
    public static VehicleOrderModel.VehicleType setVehicleType(String requireLevel) {
        if (requireLevel == null) {
            return VehicleOrderModel.VehicleType.A;
        }
        // The level is trimmed first, so " 900 " still gives B.
        switch (requireLevel.trim()) {
            case "900":
                return VehicleOrderModel.VehicleType.B;
            case "100":
                return VehicleOrderModel.VehicleType.C;
            case "200":
            case "400":
                return VehicleOrderModel.VehicleType.D;
            default:
                return VehicleOrderModel.VehicleType.A;
        }
    }

    /**
     * 订单状态：1 待支付，2 已完成，3 已取消，4 已退款，其它为未知
     */
    public static VehicleOrderModel.OrderStatus setOrderStatus(int status) {
        switch (status) {
            case 1:
                return VehicleOrderModel.OrderStatus.H;
            case 2:
                return VehicleOrderModel.OrderStatus.G;
            case 3:
                return VehicleOrderModel.OrderStatus.F;
            case 4:
                return VehicleOrderModel.OrderStatus.I;
            default:
                return VehicleOrderModel.OrderStatus.UNKNOWN;
        }
    }

    /**
     * 账单明细中的订单状态，取值同订单；不是数字时为未知
     */
    public static VehicleOrderModel.OrderStatus setCheckingOrderStatus(String status) {
        try {
            // Null and non-numeric text both make parseInt throw NumberFormatException, which
            // gives UNKNOWN; for example "2" gives G and "x" gives UNKNOWN.
            return setOrderStatus(Integer.parseInt(status == null ? null : status.trim()));
        } catch (NumberFormatException e) {
            return VehicleOrderModel.OrderStatus.UNKNOWN;
        }
    }
}
