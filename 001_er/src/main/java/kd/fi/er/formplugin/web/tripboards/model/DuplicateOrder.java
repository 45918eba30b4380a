/*
 * Has no setters except for the order status, which stays null until setOrderStatus is called. The
 * two constructors fill different fields. A hotel order leaves distance null, and a vehicle order
 * leaves outDate and hotelName null. Dates are kept as text exactly as read.
 */
package kd.fi.er.formplugin.web.tripboards.model;

import java.math.BigDecimal;

/**
 * One hotel or vehicle order read back from the "$"-joined order summaries, as checked for
 * duplicate bookings. Hotel orders carry check-in and check-out dates and the hotel name; vehicle
 * orders carry the use time (as inDate) and the distance.
 */
public class DuplicateOrder {

    private String orderNum;
    private String orderType;
    private String inDate;
    private String outDate;
    private String parentOrderNum;
    private String travelName;
    private String cityName;
    private String hotelName;
    private BigDecimal distance;
    private String orderStatus;

    /**
     * 酒店订单
     */
    public DuplicateOrder(String orderNum, String orderType, String inDate, String outDate, String parentOrderNum,
                          String travelName, String cityName, String hotelName) {
        // Eight arguments with a String last select this overload; the vehicle constructor takes
        // seven with a BigDecimal last.
        this.orderNum = orderNum;
        this.orderType = orderType;
        this.inDate = inDate;
        this.outDate = outDate;
        this.parentOrderNum = parentOrderNum;
        this.travelName = travelName;
        this.cityName = cityName;
        this.hotelName = hotelName;
    }

    /**
     * 用车订单：inDate为用车时间
     */
    public DuplicateOrder(String orderNum, String orderType, String parentOrderNum, String inDate, String travelName,
                          String cityName, BigDecimal distance) {
        // Argument order differs from the hotel constructor: parentOrderNum comes before inDate
        // here, so values passed in hotel order would land in the wrong fields.
        this.orderNum = orderNum;
        this.orderType = orderType;
        this.parentOrderNum = parentOrderNum;
        this.inDate = inDate;
        this.travelName = travelName;
        this.cityName = cityName;
        this.distance = distance;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getInDate() {
        return inDate;
    }

    /**
     * Null for vehicle orders, which never set it.
     */
    public String getOutDate() {
        return outDate;
    }

    public String getParentOrderNum() {
        return parentOrderNum;
    }

    public String getTravelName() {
        return travelName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getHotelName() {
        return hotelName;
    }

    /**
     * Null for hotel orders, which never set it.
     */
    public BigDecimal getDistance() {
        return distance;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    /**
     * The only setter; status is filled in after construction.
     */
    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }
}
