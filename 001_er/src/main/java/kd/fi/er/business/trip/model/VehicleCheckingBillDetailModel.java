/*
 * Holds one detail row of a vehicle checking bill for the form er_vehiclecheckingbill, on top of
 * the state in AbstractCheckingBillDetailModel. The constructor sets the inherited handle to a
 * VehicleCheckingDetailDao, takes operation type C from AbstractOrderModel.OperationType and
 * stores the form id. addExistDataFilter adds the booker id and the passenger id to the parent's
 * existing-data filter. The rest of the members only read or write one field.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.VehicleCheckingDetailDao;

/**
 * Same literal as the billFormId assigned in the constructor; the two must stay equal.
 */
@KDTripEntity(name = "er_vehiclecheckingbill")
public class VehicleCheckingBillDetailModel extends AbstractCheckingBillDetailModel {
    private Date useTime;
    private String departAddress;
    private String arriveAddress;
    private Date serviceBeginTime;
    private Date serviceEndTime;
    private String cityName;
    private String orderstatus;
    private String travelWays;
    /**
     * serviceFee and dealAmount are separate BigDecimals; this class never adds or compares them.
     */
    private BigDecimal serviceFee;
    private BigDecimal dealAmount;
    private String vendorname;
    private String passeger;
    private String passegerName;
    private String remark;
    /**
     * Distance is held as a String, so no unit or numeric format is enforced here.
     */
    private String distance;
    private Long org;

    public String getVehicleProductType() {
        return vehicleProductType;
    }

    public void setVehicleProductType(String vehicleProductType) {
        this.vehicleProductType = vehicleProductType;
    }

    /**
     * Declared after its accessors, which Java allows; it is the only field in this class flagged
     * ignore = true.
     */
    @KDTripField(ignore = true)
    private String vehicleProductType;

    public Long getOrg() {
        return org;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * Assigns the inherited handle field rather than orderHandle as the order models do. The
     * operation type still comes from AbstractOrderModel and is the same C that VehicleOrderModel
     * uses.
     */
    public VehicleCheckingBillDetailModel() {
        super();
        this.handle = new VehicleCheckingDetailDao();
        this.operationType = AbstractOrderModel.OperationType.C;
        this.billFormId = "er_vehiclecheckingbill";
    }

    public String getDepartAddress() {
        return departAddress;
    }

    public void setDepartAddress(String departAddress) {
        this.departAddress = departAddress;
    }

    public String getArriveAddress() {
        return arriveAddress;
    }

    public void setArriveAddress(String arriveAddress) {
        this.arriveAddress = arriveAddress;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public Date getUseTime() {
        return useTime;
    }

    public void setUseTime(Date useTime) {
        this.useTime = useTime;
    }

    public String getOrderstatus() {
        return orderstatus;
    }

    public void setOrderstatus(String orderstatus) {
        this.orderstatus = orderstatus;
    }

    public Date getServiceBeginTime() {
        return serviceBeginTime;
    }

    public void setServiceBeginTime(Date serviceBeginTime) {
        this.serviceBeginTime = serviceBeginTime;
    }

    // 将预订人和乘客加入已存在数据的用户过滤
    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // Parent entries go in first. Then sourceBookedId, which this class uses without
        // declaring, and passeger are each added only when they are not null or empty. For
        // example, a booker id of "" with a passenger "u1" adds just "u1".
        super.addExistDataFilter(existData);
        if(StringUtils.isNotEmpty(sourceBookedId)){
            existData.getUserFilter().add(sourceBookedId);
        }
        if(StringUtils.isNotEmpty(passeger)){
            existData.getUserFilter().add(passeger);
        }
    }

    public Date getServiceEndTime() {
        return serviceEndTime;
    }

    public void setServiceEndTime(Date serviceEndTime) {
        this.serviceEndTime = serviceEndTime;
    }

    public String getTravelWays() {
        return travelWays;
    }

    public void setTravelWays(String travelWays) {
        this.travelWays = travelWays;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public String getVendorname() {
        return vendorname;
    }

    public void setVendorname(String vendorname) {
        this.vendorname = vendorname;
    }

    public String getPasseger() {
        return passeger;
    }

    public void setPasseger(String passeger) {
        this.passeger = passeger;
    }

    public String getPassegerName() {
        return passegerName;
    }

    public void setPassegerName(String passegerName) {
        this.passegerName = passegerName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
