/*
 * Image record for flight itineraries and train tickets that adds passenger, route, buyer, issuer,
 * tax, price and ticket fields to the shared invoice fields. Six fields carry a @KDTripField name
 * and the rest carry none. equals and hashCode give records value identity, so duplicates collapse
 * in hash collections.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.fi.er.business.trip.annotation.KDTripField;

/**
 * 差旅壹号 机票行程单、火车票影像。带 name 的字段赋值到对账单影像分录（invoiceentry）的同名字段。
 */
public class FlightItineraryImageAndTrainImageModel extends AbstractCheckingBillInvoiceModel {

    /**
     * 出行人员工编号
     */
    private String passengerOutStaffNo;

    /**
     * 出行人
     */
    @KDTripField(name = "passengername")
    private String passengerName;

    /**
     * 出发城市
     */
    @KDTripField(name = "invoicefromcity")
    private String fromCity;

    /**
     * 到达城市
     */
    @KDTripField(name = "invoicetocity")
    private String toCity;

    /**
     * 购买方
     */
    @KDTripField(name = "buyerorgname")
    private String buyerOrgName;

    /**
     * 开票方
     */
    @KDTripField(name = "makeoutcompname")
    private String makeOutCompName;

    /**
     * 税额
     */
    @KDTripField(name = "taxamount_invoice")
    private BigDecimal taxAmount;

    /**
     * 票价合计
     */
    private BigDecimal ticketTotalPrice;

    /**
     * 出行时间
     */
    private Date travelTime;

    /**
     * 票号（电子客票号/火车票号）
     */
    private String realOrderId;

    /**
     * 其他单号
     */
    private String otherNo;

    public String getPassengerOutStaffNo() {
        return passengerOutStaffNo;
    }

    public void setPassengerOutStaffNo(String passengerOutStaffNo) {
        this.passengerOutStaffNo = passengerOutStaffNo;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getFromCity() {
        return fromCity;
    }

    public void setFromCity(String fromCity) {
        this.fromCity = fromCity;
    }

    public String getToCity() {
        return toCity;
    }

    public void setToCity(String toCity) {
        this.toCity = toCity;
    }

    public String getBuyerOrgName() {
        return buyerOrgName;
    }

    public void setBuyerOrgName(String buyerOrgName) {
        this.buyerOrgName = buyerOrgName;
    }

    public String getMakeOutCompName() {
        return makeOutCompName;
    }

    public void setMakeOutCompName(String makeOutCompName) {
        this.makeOutCompName = makeOutCompName;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTicketTotalPrice() {
        return ticketTotalPrice;
    }

    public void setTicketTotalPrice(BigDecimal ticketTotalPrice) {
        this.ticketTotalPrice = ticketTotalPrice;
    }

    public Date getTravelTime() {
        return travelTime;
    }

    public void setTravelTime(Date travelTime) {
        this.travelTime = travelTime;
    }

    /**
     * realOrderId is one of the equality fields, so two images of the same order with different
     * ticket numbers stay distinct.
     */
    public String getRealOrderId() {
        return realOrderId;
    }

    public void setRealOrderId(String realOrderId) {
        this.realOrderId = realOrderId;
    }

    public String getOtherNo() {
        return otherNo;
    }

    public void setOtherNo(String otherNo) {
        this.otherNo = otherNo;
    }

    @Override
    public boolean equals(Object o) {
        // Two records are equal when eight fields match: billNo, productType, orderId, imageType,
        // imageAddress, passengerOutStaffNo, realOrderId and otherNo. server, imageSuffixes,
        // names, cities, amounts and travel time are ignored, so two records that differ only in
        // taxAmount count as the same image.
        if (this == o) {
            return true;
        }
        // Using getClass rather than instanceof means a subclass instance never equals a direct
        // instance, even when the field values match.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        FlightItineraryImageAndTrainImageModel that = (FlightItineraryImageAndTrainImageModel) o;
        return Objects.equals(billNo, that.billNo) && Objects.equals(productType, that.productType)
                && Objects.equals(orderId, that.orderId) && Objects.equals(imageType, that.imageType)
                && Objects.equals(imageAddress, that.imageAddress) && Objects.equals(passengerOutStaffNo, that.passengerOutStaffNo)
                && Objects.equals(realOrderId, that.realOrderId) && Objects.equals(otherNo, that.otherNo);
    }

    @Override
    public int hashCode() {
        // This hashes exactly the eight fields that equals compares, which keeps the two
        // consistent. Changing any of them after the record is placed in a HashSet or used as a
        // HashMap key makes it unfindable there.
        return Objects.hash(billNo, productType, orderId, imageType, imageAddress, passengerOutStaffNo, realOrderId, otherNo);
    }
}
