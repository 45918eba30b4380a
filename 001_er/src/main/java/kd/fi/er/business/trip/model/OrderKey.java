/*
 * Identifies an order by user name, trips and use date, and optionally by departure and arrival,
 * so it can serve as a map or set key. Equality and hashing compare all five fields null-safely. A
 * key built with the three-argument constructor, whose departure and arrival stay null, therefore
 * never equals one that carries a route.
 */
package kd.fi.er.business.trip.model;

import java.util.Objects;

public class OrderKey {

    /**
     * These fields are package-private, so other classes in this package can read and write them
     * directly, bypassing the setters.
     */
    String userName;
    String trips;
    String useDate;
    String departure;
    String arrival;


    public OrderKey(String userName, String trips, String useDate) {
        this.userName = userName;
        this.trips = trips;
        this.useDate = useDate;
    }

    public OrderKey(String userName, String trips, String useDate,String departure,String arrival) {
        this.userName = userName;
        this.trips = trips;
        this.useDate = useDate;
        this.departure = departure;
        this.arrival = arrival;
    }

    public OrderKey() {
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTrips() {
        return trips;
    }

    public void setTrips(String trips) {
        this.trips = trips;
    }

    public String getUseDate() {
        return useDate;
    }

    public void setUseDate(String useDate) {
        this.useDate = useDate;
    }

    public String getDeparture() {
        return departure;
    }

    public void setDeparture(String departure) {
        this.departure = departure;
    }

    public String getArrival() {
        return arrival;
    }

    public void setArrival(String arrival) {
        this.arrival = arrival;
    }

    /**
     * Two keys match only when each of the five fields is pairwise equal or both null. Because
     * getClass is compared, a subclass instance never equals a plain OrderKey.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        OrderKey orderKey = (OrderKey) o;
        return Objects.equals(userName, orderKey.userName) &&
                Objects.equals(trips, orderKey.trips) &&
                Objects.equals(useDate, orderKey.useDate) &&
                Objects.equals(arrival, orderKey.arrival) &&
                Objects.equals(departure, orderKey.departure);
    }

    /**
     * Hashes the same five fields that equals compares. Changing any of them through a setter
     * while the key sits in a HashMap or HashSet leaves it stored under its old hash.
     */
    @Override
    public int hashCode() {
        return Objects.hash(userName, trips, useDate,arrival,departure);
    }

    /**
     * Departure and arrival are not printed, so two unequal keys can produce the same text.
     */
    @Override
    public String toString() {
        return "OrderKey{" +
                "passenger='" + userName + '\'' +
                ", flightNumber='" + trips + '\'' +
                ", travelDate=" + useDate +
                '}';
    }
}
