/*
 * Holds one leg of a multi-stop trip as three values fixed at construction. With no setters,
 * changing a leg needs a new instance, and any argument may be null because nothing is checked.
 */
package kd.fi.er.business.trip.model;

/**
 * 多段行程中的一段：从上一站到途经城市
 */
public class MulwaytoModel {

    /**
     * 出发城市ID（上一站）
     */
    private Long fromCityID;

    /**
     * 到达城市ID（途经城市）
     */
    private Long toCityID;

    /**
     * 到达城市名称
     */
    private String toCity;

    public MulwaytoModel(Long fromCityID, Long toCityID, String toCity) {
        this.fromCityID = fromCityID;
        this.toCityID = toCityID;
        this.toCity = toCity;
    }

    public Long getFromCityID() {
        return fromCityID;
    }

    public Long getToCityID() {
        return toCityID;
    }

    public String getToCity() {
        return toCity;
    }
}
