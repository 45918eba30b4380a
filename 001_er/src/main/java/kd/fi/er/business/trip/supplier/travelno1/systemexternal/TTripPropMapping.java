/*
 * Translates supplier field values into order model enums and codes. Status, type and seat names
 * are compared with texts loaded through ResManager, so matching follows the loaded resources, and
 * every map is rebuilt on each call. Unknown statuses give M, unknown order types give O, and the
 * other lookups give null.
 */
package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;

/**
 * 差旅壹号 字段值与订单模型的对照
 */
public class TTripPropMapping {

    /**
     * The private constructor blocks instances, since every member is static.
     */
    private TTripPropMapping() {
    }

    /**
     * Loads a text by resource id from the fi-er-business resources, using the given text as the
     * default.
     */
    private static String load(String text, String resourceId) {
        return ResManager.loadKDString(text, resourceId, "fi-er-business", new Object[0]);
    }

    /**
     * 机票订单状态：按状态名称对照，不认识的为未知（M）
     */
    public static PlaneOrderModel.OrderStatus getPlaneOrderStatusEnumByKey(String statusName) {
        // The map is rebuilt on every call.
        Map<String, PlaneOrderModel.OrderStatus> map = new HashMap<>(16);
        map.put(load("已出票", "TTripPropMapping_0"), PlaneOrderModel.OrderStatus.A);
        map.put(load("改签中", "TTripPropMapping_1"), PlaneOrderModel.OrderStatus.B);
        map.put(load("已改签", "TTripPropMapping_2"), PlaneOrderModel.OrderStatus.C);
        map.put(load("退票中", "TTripPropMapping_3"), PlaneOrderModel.OrderStatus.D);
        map.put(load("已退票", "TTripPropMapping_4"), PlaneOrderModel.OrderStatus.E);
        map.put(load("已提交", "TTripPropMapping_5"), PlaneOrderModel.OrderStatus.F);
        map.put(load("已预订", "TTripPropMapping_6"), PlaneOrderModel.OrderStatus.G);
        map.put(load("出票中", "TTripPropMapping_7"), PlaneOrderModel.OrderStatus.H);
        map.put(load("已部分出票", "TTripPropMapping_8"), PlaneOrderModel.OrderStatus.I);
        map.put(load("改签失败", "TTripPropMapping_9"), PlaneOrderModel.OrderStatus.J);
        map.put(load("改签已取消", "TTripPropMapping_10"), PlaneOrderModel.OrderStatus.K);
        map.put(load("已取消", "TTripPropMapping_11"), PlaneOrderModel.OrderStatus.L);
        // The balance-refund name also maps to E, the same status as refunded.
        map.put(load("差额退款", "TTripPropMapping_19"), PlaneOrderModel.OrderStatus.E);
        // The name is trimmed before the lookup, and a null or unlisted name gives M.
        PlaneOrderModel.OrderStatus status = statusName == null ? null : map.get(statusName.trim());
        return status == null ? PlaneOrderModel.OrderStatus.M : status;
    }

    /**
     * 机票票号状态：按状态编码（USED、UNUSED、REFOUND、CHANGED）对照，不认识的返回 null
     */
    public static PlaneOrderModel.TicketStatus getPlaneTicketStatusEnumByKey(String ticketState) {
        if (ticketState == null) {
            return null;
        }
        for (PlaneOrderModel.TicketStatus status : PlaneOrderModel.TicketStatus.values()) {
            // The trimmed input is compared ignoring case, so " used " matches a status whose key
            // is USED.
            if (status.getKey().equalsIgnoreCase(ticketState.trim())) {
                return status;
            }
        }
        return null;
    }

    /**
     * 酒店订单状态：按状态名称对照，不认识的为未知（M）
     */
    public static HotelOrderModel.OrderStatus getHotelOrderStatusEnumByKey(String statusName) {
        Map<String, HotelOrderModel.OrderStatus> map = new HashMap<>(16);
        map.put(load("待审批", "TTripPropMapping_12"), HotelOrderModel.OrderStatus.A);
        map.put(load("待支付", "TTripPropMapping_13"), HotelOrderModel.OrderStatus.B);
        map.put(load("待确认", "TTripPropMapping_14"), HotelOrderModel.OrderStatus.C);
        map.put(load("已确认", "TTripPropMapping_15"), HotelOrderModel.OrderStatus.E);
        map.put(load("满房", "TTripPropMapping_16"), HotelOrderModel.OrderStatus.F);
        map.put(load("已离店", "TTripPropMapping_17"), HotelOrderModel.OrderStatus.G);
        map.put(load("待退订", "TTripPropMapping_18"), HotelOrderModel.OrderStatus.H);
        map.put(load("已退订", "TTripPropMapping_20"), HotelOrderModel.OrderStatus.I);
        map.put(load("已取消", "TTripPropMapping_11"), HotelOrderModel.OrderStatus.J);
        // The name is trimmed before the lookup, and a null or unlisted name gives M.
        HotelOrderModel.OrderStatus status = statusName == null ? null : map.get(statusName.trim());
        return status == null ? HotelOrderModel.OrderStatus.M : status;
    }

    /**
     * 订单类型：按子类型名称对照（退票、改签、取消、调整、退保），其它为原始单
     */
    public static AbstractOrderModel.OrderType getOrderTypeEnumByKey(String subTypeName) {
        if (subTypeName == null) {
            return AbstractOrderModel.OrderType.O;
        }
        // Order matters: the insurance-refund text contains the refund character, so it is tested
        // first to give B rather than T. A name containing both the refund and change texts gives
        // T.
        if (subTypeName.contains(load("退保", "TTripPropMapping_21"))) {
            return AbstractOrderModel.OrderType.B;
        }
        if (subTypeName.contains(load("退", "TTripPropMapping_22"))) {
            return AbstractOrderModel.OrderType.T;
        }
        if (subTypeName.contains(load("改签", "TTripPropMapping_23"))) {
            return AbstractOrderModel.OrderType.G;
        }
        if (subTypeName.contains(load("取消", "TTripPropMapping_24"))) {
            return AbstractOrderModel.OrderType.Q;
        }
        if (subTypeName.contains(load("调整", "TTripPropMapping_25"))) {
            return AbstractOrderModel.OrderType.Z;
        }
        // A name that matches none of the texts gives O.
        return AbstractOrderModel.OrderType.O;
    }

    /**
     * 业务类型：1 国内机票，2 国际机票，3 国内酒店，4 国际酒店，5 火车，6 用车，11、15 用餐
     */
    public static AbstractOrderModel.OperationType getOperationTypeEnumByKey(String productType) {
        if (productType == null) {
            return null;
        }
        // The value is trimmed, so " 6 " gives C. Codes 11 and 15 both give H, and any unlisted
        // code gives null.
        switch (productType.trim()) {
            case "1":
                return AbstractOrderModel.OperationType.B;
            case "2":
                return AbstractOrderModel.OperationType.D;
            case "3":
                return AbstractOrderModel.OperationType.A;
            case "4":
                return AbstractOrderModel.OperationType.E;
            case "5":
                return AbstractOrderModel.OperationType.F;
            case "6":
                return AbstractOrderModel.OperationType.C;
            case "11":
            case "15":
                return AbstractOrderModel.OperationType.H;
            default:
                return null;
        }
    }

    /**
     * 产品子类别：名称含“国际”或“港澳台”的为国际（2），含“国内”的为国内（1），其它返回 null
     */
    public static String getProductsontypeEnumByKey(String productSonTypeName) {
        if (productSonTypeName == null) {
            return null;
        }
        // International and Hong Kong-Macao-Taiwan are tested first, so a name containing both
        // those texts and the domestic text gives "2".
        if (productSonTypeName.contains(load("国际", "TTripPropMapping_43")) || productSonTypeName.contains(load("港澳台", "TTripPropMapping_44"))) {
            return "2";
        }
        if (productSonTypeName.contains(load("国内", "TTripPropMapping_45"))) {
            return "1";
        }
        return null;
    }

    /**
     * 支付类型：1 公司月结，2 个人现付，3 公司预存
     */
    public static AbstractOrderModel.ProductType getPayTypeEnumByKey(String payType) {
        if (payType == null) {
            return null;
        }
        // The trimmed value must match a key exactly, case-sensitively.
        for (AbstractOrderModel.ProductType type : AbstractOrderModel.ProductType.values()) {
            if (type.getKey().equals(payType.trim())) {
                return type;
            }
        }
        return null;
    }

    /**
     * 服务费支付方式：1 公司支付，2 个人支付
     */
    public static Map<String, String> payTypeMap() {
        // Identity map of "1" and "2", so callers passing a raw value through get receive null for
        // anything else.
        Map<String, String> map = new HashMap<>(4);
        map.put("1", "1");
        map.put("2", "2");
        return map;
    }

    /**
     * 机票是否超标：1/true 超标，0/false 未超标
     */
    public static Map<String, String> planeOverFlagMap() {
        // Normalizes "1" and "true" to "1", and "0" and "false" to "0". get is case-sensitive, so
        // "TRUE" gives null.
        Map<String, String> map = new HashMap<>(4);
        map.put("1", "1");
        map.put("true", "1");
        map.put("0", "0");
        map.put("false", "0");
        return map;
    }

    /**
     * 火车席别名称 -> 席别编码
     */
    public static Map<String, String> trainSeatMap() {
        // Keys are the loaded seat names, so lookups need the exact name text.
        Map<String, String> map = new HashMap<>(16);
        map.put(load("商务座", "TTripPropMapping_26"), "9");
        map.put(load("特等座", "TTripPropMapping_27"), "P");
        map.put(load("一等座", "TTripPropMapping_28"), "M");
        map.put(load("二等座", "TTripPropMapping_29"), "O");
        map.put(load("高级软卧", "TTripPropMapping_30"), "6");
        map.put(load("软卧", "TTripPropMapping_31"), "4");
        map.put(load("硬卧", "TTripPropMapping_32"), "3");
        map.put(load("软座", "TTripPropMapping_33"), "2");
        map.put(load("硬座", "TTripPropMapping_34"), "1");
        map.put(load("动卧", "TTripPropMapping_35"), "F");
        map.put(load("无座", "TTripPropMapping_36"), "WZ");
        return map;
    }

    /**
     * 发票项目类型 -> 服务项目名称：0 机票票价，1 机票服务费，7 机票退改费，4 酒店房费，8 酒店服务费，5 火车票价
     */
    public static Map<String, String> getProjectTypeRelateServiceitemMap() {
        // Keyed by project type code, with the service item names loaded as resource texts.
        Map<String, String> map = new HashMap<>(8);
        map.put("0", load("机票票价", "TTripPropMapping_37"));
        map.put("1", load("机票服务费", "TTripPropMapping_38"));
        map.put("7", load("机票退改费", "TTripPropMapping_39"));
        map.put("4", load("酒店房费", "TTripPropMapping_40"));
        map.put("8", load("酒店服务费", "TTripPropMapping_41"));
        map.put("5", load("火车票价", "TTripPropMapping_42"));
        return map;
    }
}
