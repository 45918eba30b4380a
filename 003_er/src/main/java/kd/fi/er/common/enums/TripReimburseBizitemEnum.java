/*
 * Two business-item constants, each carrying a fixed number string that the constructor stores and
 * getNumber reads back unchanged.
 */
package kd.fi.er.common.enums;

public enum TripReimburseBizitemEnum {
    // 国内
    DOMESTICTRAVEL("DomesticTravel"),
    // 国际/港澳台
    INTERNATIONALTRAVEL("InternationalTravel");

    TripReimburseBizitemEnum(String number) {
        this.number = number;
    }

    private String number;

    public String getNumber() {
        return number;
    }
}
