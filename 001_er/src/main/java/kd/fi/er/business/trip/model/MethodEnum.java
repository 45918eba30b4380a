/*
 * Pairs each trip bill form id with the name of the open API for that bill, and resolves a form id
 * back to its constant.
 */
package kd.fi.er.business.trip.model;

/**
 * 创建单据类关键词
 */
public enum MethodEnum {
    PLANE("er_planebill", "Openapi_Planeorder"),
    PLANECHECKING("er_planecheckingbill", "Openapi_Planechecking"),
    /**
     * Underscore-prefixed constants pair the image variants of forms with their own API names.
     */
    _PLANE("er_planebill_image", "Openapi_Planeorder_Image"),
    HOTEL("er_hotelbill", "Openapi_Hotelorder"),
    HOTELCHECKING("er_hotelcheckingbill", "Openapi_Hotelchecking"),
    VEHICLE("er_vehiclebill", "Openapi_Vehicleorder"),
    VEHICLECHECKING("er_vehiclecheckingbill", "Openapi_Vehiclechecking"),
    TRAIN("er_trainbill", "Openapi_Trainorder"),
    TRAINCHECKING("er_traincheckingbill", "Openapi_Trainchecking"),
    _TRAIN("er_trainbill_image", "Openapi_Trainorder_Image"),
    CHECKINGBILL("er_checkingbill", "Openapi_Checkingbill"),
    _CHECKINGBILL("er_checkingbill_image", "Openapi_Checkingbill_Image"),
    ;
    private String method;
    private String apiname;

    MethodEnum(String method, String apiname) {
        this.method = method;
        this.apiname = apiname;
    }

    /**
     * Scans the constants in declaration order and returns the first whose form id equals the
     * argument. Any unmatched id, and null, falls back to PLANE: "er_hotelbill" gives HOTEL, but
     * "er_unknown" also gives PLANE, so callers cannot tell a real plane bill from a miss.
     */
    public static MethodEnum getMethodEnum(String method) {
        for (MethodEnum value : MethodEnum.values()) {
            if (value.method.equals(method)) {
                return value;
            }
        }
        return MethodEnum.PLANE;
    }

    public String getMethod() {
        return method;
    }

    public String getApiname() {
        return apiname;
    }

}
