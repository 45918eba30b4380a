/*
 * Detail line of a hotel checking bill, tied to the er_hotelcheckingbill form by its KDTripEntity
 * annotation. Beyond what the base detail model stores, it holds the hotel stay fields. It adds
 * the source traveler id to the shared user filter, so that ExistDataModel.query() loads that user
 * along with the rest of the existing data.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.HotelCheckingDetailDao;

@KDTripEntity(name = "er_hotelcheckingbill")
public class HotelCheckingBillDetailModel extends AbstractCheckingBillDetailModel implements Cloneable {
    /**
     * Required for input and validation, but marked ignore so it is not copied as a bill field.
     */
    @KDTripField(ignore = true, mustInput = true, alias = "订单状态")
    private HotelOrderModel.OrderStatus orderStatus;
    private String hotelName;
    private BigDecimal roomAmount;
    private BigDecimal serviceFee;
    private BigDecimal unbookfee;
    /**
     * Used only as a lookup key for the user filter, not stored as a bill field.
     */
    @KDTripField(ignore = true)
    private String sourcetravelerid;
    private Date checkindate;
    private Date checkoutdate;
    private String roomstylename;
    private int roomcount;
    private String travelername;
    private String cityName;

    public HotelCheckingBillDetailModel() {
        // The DAO, the default operation type A and a form id equal to the annotation name are set
        // here, so every new instance is ready for the hotel checking bill.
        this.handle = new HotelCheckingDetailDao();
        this.operationType = AbstractOrderModel.OperationType.A;
        this.billFormId = "er_hotelcheckingbill";
    }

    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The base call comes first because it sets this.existData, which the next lines use.
        super.addExistDataFilter(existData);
        // A null or blank traveler id is left out, so the user query never searches for an empty
        // number.
        if (sourcetravelerid != null && !sourcetravelerid.trim().isEmpty()) {
            this.existData.getUserFilter().add(sourcetravelerid);
        }

    }

    public HotelOrderModel.OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(HotelOrderModel.OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getHotelName() {
        return hotelName;
    }

    public void setHotelName(String hotelName) {
        this.hotelName = hotelName;
    }

    public BigDecimal getRoomAmount() {
        return roomAmount;
    }

    public void setRoomAmount(BigDecimal roomAmount) {
        this.roomAmount = roomAmount;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public BigDecimal getUnbookfee() {
        return unbookfee;
    }

    public void setUnbookfee(BigDecimal unbookfee) {
        this.unbookfee = unbookfee;
    }

    public String getSourcetravelerid() {
        return sourcetravelerid;
    }

    public void setSourcetravelerid(String sourcetravelerid) {
        this.sourcetravelerid = sourcetravelerid;
    }

    public Date getCheckindate() {
        return checkindate;
    }

    public void setCheckindate(Date checkindate) {
        this.checkindate = checkindate;
    }

    public Date getCheckoutdate() {
        return checkoutdate;
    }

    public void setCheckoutdate(Date checkoutdate) {
        this.checkoutdate = checkoutdate;
    }

    public String getRoomstylename() {
        return roomstylename;
    }

    public void setRoomstylename(String roomstylename) {
        this.roomstylename = roomstylename;
    }

    public int getRoomcount() {
        return roomcount;
    }

    public void setRoomcount(int roomcount) {
        this.roomcount = roomcount;
    }

    public String getTravelername() {
        return travelername;
    }

    public void setTravelername(String travelername) {
        this.travelername = travelername;
    }

    public String getCityName() {
        return this.cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
