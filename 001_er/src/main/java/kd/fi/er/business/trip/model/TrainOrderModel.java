/*
 * Holds one train ticket order as plain fields for the bill form er_trainbill, on top of the
 * shared order state in AbstractOrderModel. The constructor sets the inherited orderHandle to a
 * TrainOrderDao, sets operation type F and stores the form id, so each instance is tied to the
 * train bill as soon as it is built. The only other logic is addExistDataFilter, which adds the
 * passenger id to the parent's existing-data filter. Every other member only reads or writes one
 * field.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.TrainOrderDao;
import kd.sdk.annotation.SdkDeprecated;

/**
 * The entity name here and the billFormId string set in the constructor are the same literal; if
 * one changes alone, the annotation and the model's form id no longer agree.
 */
@KDTripEntity(name = "er_trainbill")
public class TrainOrderModel extends AbstractOrderModel {
    private String		bookedname;             //预订人

    /**
     * Marked ignore = true on KDTripField, as is passeger below; no other field of this class
     * carries that flag.
     */
    @KDTripField(ignore = true)
    private String		booknum;                   // 订单编号
    private String		orderStatus;                //订单状态

    /**
     * The passenger id is the value addExistDataFilter adds to the user filter; when it is null or
     * empty, nothing is added for it.
     */
    @KDTripField(ignore = true)
    private String passeger;                //乘车人
    private String      passegername;             //乘车人姓名
    private String      vendorName;            //供应商
    private String      trainseat;            //座位类型
    private String      departAddress;        //出发地
    private String      arriveAddress;       //目的地
    private String departCity;
    private String arriveCity;

    /**
     * departTime and arriveTime are Date objects kept by reference: the setters store the caller's
     * instance, so changing that object later also changes what the getters return.
     */
    private Date departTime;       //出发时间

    private Date arriveTime;       //到达时间

    private String            overDesc;           //消单描述

    private BigDecimal        dealAmount;         //交易价格

    private BigDecimal        serviceFee;


    private BigDecimal refundamount;


    private BigDecimal        ticketPrice;//票面价格

    /**
     * Boxed Long, so it stays null until setOrg is called.
     */
    private Long org;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getDepartCity() {
        return departCity;
    }

    @SdkDeprecated
    public void setDepartCity(String departCity) {
        this.departCity = departCity;
    }

    public String getArriveCity() {
        return arriveCity;
    }

    @SdkDeprecated
    public void setArriveCity(String arriveCity) {
        this.arriveCity = arriveCity;
    }

    public String getBookedname() {
        return bookedname;
    }

    @SdkDeprecated
    public void setBookedname(String bookedname) {
        this.bookedname = bookedname;
    }

    public String getBooknum() {
        return booknum;
    }

    public void setBooknum(String booknum) {
        this.booknum = booknum;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    @SdkDeprecated
    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getPasseger() {
        return passeger;
    }

    @SdkDeprecated
    public void setPasseger(String passeger) {
        this.passeger = passeger;
    }

    public String getPassegername() {
        return passegername;
    }

    @SdkDeprecated
    public void setPassegername(String passegername) {
        this.passegername = passegername;
    }

    public String getVendorName() {
        return vendorName;
    }

    @SdkDeprecated
    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getTrainseat() {
        return trainseat;
    }

    @SdkDeprecated
    public void setTrainseat(String trainseat) {
        this.trainseat = trainseat;
    }

    public String getDepartAddress() {
        return departAddress;
    }

    @SdkDeprecated
    public void setDepartAddress(String departAddress) {
        this.departAddress = departAddress;
    }

    public String getArriveAddress() {
        return arriveAddress;
    }

    @SdkDeprecated
    public void setArriveAddress(String arriveAddress) {
        this.arriveAddress = arriveAddress;
    }

    public Date getDepartTime() {
        return departTime;
    }

    @SdkDeprecated
    public void setDepartTime(Date departTime) {
        this.departTime = departTime;
    }

    public Date getArriveTime() {
        return arriveTime;
    }

    @SdkDeprecated
    public void setArriveTime(Date arriveTime) {
        this.arriveTime = arriveTime;
    }

    public String getOverDesc() {
        return overDesc;
    }

    public void setOverDesc(String overDesc) {
        this.overDesc = overDesc;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    @SdkDeprecated
    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public BigDecimal getTicketPrice() {
        return ticketPrice;
    }

    @SdkDeprecated
    public void setTicketPrice(BigDecimal ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    public BigDecimal getRefundamount() {
        return refundamount;
    }

    @SdkDeprecated
    public void setRefundamount(BigDecimal refundamount) {
        this.refundamount = refundamount;
    }

    /**
     * This is the only constructor, even though it is marked SdkDeprecated. super() runs first,
     * and the three assignments after it replace whatever AbstractOrderModel put into orderHandle,
     * operationType and billFormId.
     */
    @SdkDeprecated
    public TrainOrderModel() {
        super();
        this.orderHandle = new TrainOrderDao();
        this.operationType = AbstractOrderModel.OperationType.F;
        this.billFormId = "er_trainbill";
    }

    // 将乘车人加入已存在数据的用户过滤
    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The parent's entries go in first; this override only adds to the user filter and never
        // removes anything from it.
        super.addExistDataFilter(existData);
        // StringUtils.isNotEmpty rejects both null and the empty string, so a train order without
        // a passenger leaves the user filter as the parent set it.
        if(StringUtils.isNotEmpty(passeger)){
            existData.getUserFilter().add(passeger);
        }
    }
}
