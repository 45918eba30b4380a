/*
 * Holds the journey details of one bill: flight or train number, seat grade, boarding and
 * alighting times, origin and destination both as whole city text and as separate province and
 * city fields, and the passenger's name and identity number. All values are stored as given. The
 * two times are not checked for order, and the two forms of origin and destination are not kept in
 * step.
 */
package kd.fi.er.common.model.invoice.pool;

import java.util.Date;

/**
 * 账单的行程信息
 */
public class PoolTravelModel {

    /**
     * 航班/车次
     */
    private String flightTrainNums;

    /**
     * 席别
     */
    private String seatGrade;

    /**
     * 上车时间
     */
    private Date timeGetOn;

    /**
     * 下车时间
     */
    private Date timeGetOff;

    /**
     * 出发地
     */
    private String invoiceFromCity;

    /**
     * 目的地
     */
    private String invoiceToCity;

    /**
     * 出发省
     */
    private String iStartProvince;

    /**
     * 出发市
     */
    private String iStartCity;

    /**
     * 目的省
     */
    private String iDestProvince;

    /**
     * 目的市
     */
    private String iDestCity;

    /**
     * 乘客
     */
    private String passengerName;

    /**
     * 证件号码
     */
    private String customerIdNumber;

    public String getFlightTrainNums() {
        return flightTrainNums;
    }

    public void setFlightTrainNums(String flightTrainNums) {
        this.flightTrainNums = flightTrainNums;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    /**
     * The Date is kept by reference, so mutating the object passed in later changes this model
     * too.
     */
    public Date getTimeGetOn() {
        return timeGetOn;
    }

    public void setTimeGetOn(Date timeGetOn) {
        this.timeGetOn = timeGetOn;
    }

    /**
     * No check is made that this time falls after the boarding time.
     */
    public Date getTimeGetOff() {
        return timeGetOff;
    }

    public void setTimeGetOff(Date timeGetOff) {
        this.timeGetOff = timeGetOff;
    }

    /**
     * Stored separately from the province and city pair; setting one form does not fill the other.
     */
    public String getInvoiceFromCity() {
        return invoiceFromCity;
    }

    public void setInvoiceFromCity(String invoiceFromCity) {
        this.invoiceFromCity = invoiceFromCity;
    }

    public String getInvoiceToCity() {
        return invoiceToCity;
    }

    public void setInvoiceToCity(String invoiceToCity) {
        this.invoiceToCity = invoiceToCity;
    }

    public String getiStartProvince() {
        return iStartProvince;
    }

    public void setiStartProvince(String iStartProvince) {
        this.iStartProvince = iStartProvince;
    }

    public String getiStartCity() {
        return iStartCity;
    }

    public void setiStartCity(String iStartCity) {
        this.iStartCity = iStartCity;
    }

    public String getiDestProvince() {
        return iDestProvince;
    }

    public void setiDestProvince(String iDestProvince) {
        this.iDestProvince = iDestProvince;
    }

    public String getiDestCity() {
        return iDestCity;
    }

    public void setiDestCity(String iDestCity) {
        this.iDestCity = iDestCity;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    /**
     * Stored as plain text, with no masking or format check here.
     */
    public String getCustomerIdNumber() {
        return customerIdNumber;
    }

    public void setCustomerIdNumber(String customerIdNumber) {
        this.customerIdNumber = customerIdNumber;
    }
}
