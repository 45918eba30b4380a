/*
 * Maps trip control categories to string values; NO_CONTROL is declared last, at ordinal 2, yet
 * its value is "0", so ordinal() and getValue disagree.
 */
package kd.fi.er.common;

public enum TripControlCategoryEnum {
    /**
     *住宿控制
     */
    ACCOMMODATION_CONTROL("1"),
    /**
     * 交通工具控制
     */
    VEHICLE_CONTROL("2"),
    /**
     * 不做控制
     */
    NO_CONTROL("0");


    private String value;

    TripControlCategoryEnum(String value){
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
