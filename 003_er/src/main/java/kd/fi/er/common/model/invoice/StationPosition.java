/*
 * Mutable bean that holds a station's province and city as plain strings with no validation, so
 * either may stay null until it is set.
 */
package kd.fi.er.common.model.invoice;

/**
 * 车站/机场所在的行政区域（省、市）
 */
public class StationPosition {
    //省
    private String province;
    //市
    private String city;

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
