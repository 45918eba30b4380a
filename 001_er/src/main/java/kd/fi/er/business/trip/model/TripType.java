/*
 * Maps each travel business type to its order form, settlement-detail form and operation-type
 * code, and resolves a type from text by constant name. International flights and hotels reuse the
 * domestic forms and differ only in the code.
 */
package kd.fi.er.business.trip.model;

/**
 * 商旅业务类型：订单单据、结算明细单据与业务类型（订单 operationtype）
 */
public enum TripType {

    PLANE("er_planebill", "er_planecheckingbill", "2"),
    /**
     * 国际机票
     */
    _PLANE("er_planebill", "er_planecheckingbill", "4"),
    HOTEL("er_hotelbill", "er_hotelcheckingbill", "1"),
    /**
     * 国际酒店
     */
    _HOTEL("er_hotelbill", "er_hotelcheckingbill", "5"),
    CAR("er_vehiclebill", "er_vehiclecheckingbill", "3"),
    TRAIN("er_trainbill", "er_traincheckingbill", "6"),
    MEAL("er_mealbill", "er_mealcheckingbill", "8");

    private final String order;

    private final String checking;

    private final String operationtype;

    TripType(String order, String checking, String operationtype) {
        this.order = order;
        this.checking = checking;
        this.operationtype = operationtype;
    }

    /**
     * 按类型名取（不区分大小写），没有对应类型时返回 null
     */
    public static TripType getTripType(String type) {
        // Null gives null rather than an exception. Otherwise the input is trimmed and compared
        // case-insensitively to constant names: " hotel " yields HOTEL, "_hotel" yields _HOTEL,
        // and "5" yields null because codes are not matched.
        if (type == null) {
            return null;
        }
        for (TripType tripType : values()) {
            if (tripType.name().equalsIgnoreCase(type.trim())) {
                return tripType;
            }
        }
        return null;
    }

    public String getOrder() {
        return order;
    }

    public String getChecking() {
        return checking;
    }

    public String getOperationtype() {
        return operationtype;
    }
}
