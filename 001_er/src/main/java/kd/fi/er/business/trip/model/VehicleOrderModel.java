/*
 * Holds one vehicle order for the form er_vehiclebill, extending the shared state of
 * AbstractOrderModel. Order status, payment status and vehicle type are typed by three nested
 * enums, and each constant carries a fixed string key read through getKey. The constructor sets
 * the inherited orderHandle to a VehicleOrderDao, sets operation type C and stores the form id.
 * addExistDataFilter adds the booker id and the passenger id to the parent's user filter, and
 * everything else only reads or writes one field.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.util.StringUtils;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.VehicleOrderDao;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Matches the billFormId string set in the constructor.
 */
@KDTripEntity(name = "er_vehiclebill")
public class VehicleOrderModel extends AbstractOrderModel {

    private String      overDesc;                   //消单描述
    /**
     * The only protected field here, so subclasses and classes in the same package can read and
     * write it directly, bypassing setDealAmount.
     */
    protected BigDecimal  dealAmount;                          //交易价格
    /**
     * The three enum-typed fields below are flagged ignore = true, as are passeger, booknum,
     * carControlType and vehicleProductType.
     */
    @KDTripField(ignore = true)
    private OrderStatus orderStatus;                                    //订单状态
    @KDTripField(ignore = true)
    private PaymentStatus paymentStatus;                                //支付状态
    @KDTripField(ignore = true)
    private VehicleType vehicleType;                                //用车类型
    private String passegername;//乘客姓名
    @KDTripField(ignore = true)
    private String passeger;//乘客
    private String bookedname;//预订人名称
    @KDTripField(ignore = true)
    private String booknum;//订单编号
    private Date useTime;//用车时间
    private String departAddress;//出发地
    private String arriveAddress;//目的地
    private String vendorName;
    private String cityName;
    @KDTripField(ignore = true)
    private String carControlType;

    private BigDecimal serviceFee;

    private String remark;//备注

    private Long org;

    public String getVehicleProductType() {
        return vehicleProductType;
    }

    public void setVehicleProductType(String vehicleProductType) {
        this.vehicleProductType = vehicleProductType;
    }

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

    @SdkDeprecated
    public void setDistance(String distance) {
        this.distance = distance;
    }

    /**
     * Declared after its accessors, which Java permits; unlike vehicleProductType, it carries no
     * ignore flag.
     */
    private String distance;

    /**
     * This is the only constructor, despite SdkDeprecated; after super() it overwrites the three
     * inherited fields, so each instance is tied to the vehicle bill.
     */
    @SdkDeprecated
    public VehicleOrderModel() {
        super();
        this.orderHandle = new VehicleOrderDao();
        this.operationType = AbstractOrderModel.OperationType.C;
        this.billFormId = "er_vehiclebill";
    }
    // 将预订人和乘客加入已存在数据的用户过滤
    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        // The parent's entries come first. Then the inherited sourceBookedId and the passenger are
        // each added only when isNotEmpty holds, so null or "" adds nothing. An order with booker
        // "b1" and passenger null adds only "b1".
        super.addExistDataFilter(existData);
        if(StringUtils.isNotEmpty(sourceBookedId)){
            existData.getUserFilter().add(sourceBookedId);
        }
        if(StringUtils.isNotEmpty(passeger)){
            existData.getUserFilter().add(passeger);
        }
    }

    public enum OrderStatus {
        /**
         * Each constant maps one way to its key; the keys are distinct, and UNKNOWN carries
         * "9999". This enum has no lookup from a key back to a constant, so turning a key into a
         * constant means comparing against getKey.
         */
        A("WaitReply"), B("WaitService"), C("InService"), D("EndService"), E("Canceling"), F("Canceled"), G("Successful"), H("WaitPay"), I("Refunded"), J("PartialRefund"), K("DriverArrived"), UNKNOWN("9999");

        /**
         * Set only by the constructor; the enum offers no setter, so each key stays fixed for its
         * constant.
         */
        private String key;
        OrderStatus(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }
    }

    public enum PaymentStatus {
        /**
         * Four constants with distinct two-letter keys; the enum itself gives them no further
         * meaning.
         */
        A("WP"), B("PP"), C("PF"), D("PS");

        private String key;
        PaymentStatus(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }
    }

    public enum VehicleType {
        /**
         * The keys are the strings "1" to "4", not numbers, so comparisons must be against
         * strings.
         */
        A("1"), B("2"), C("3"), D("4");

        private String key;
        VehicleType(String key) {
            this.key = key;
        }

        public String getKey() {
            return this.key;
        }
    }

    public String getOverDesc() {
        return overDesc;
    }

    public void setOverDesc(String overDesc) {
        this.overDesc = overDesc;
    }

    /**
     * Returns null until a status is set, since the field has no default.
     */
    public OrderStatus getOrderStatus() {
        return orderStatus;
    }

    @SdkDeprecated
    public void setOrderStatus(OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    public PaymentStatus getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(PaymentStatus paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public VehicleType getVehicleType() {
        return vehicleType;
    }

    @SdkDeprecated
    public void setVehicleType(VehicleType vehicleType) {
        this.vehicleType = vehicleType;
    }

    public Date getUseTime() {
        return useTime;
    }

    @SdkDeprecated
    public void setUseTime(Date useTime) {
        this.useTime = useTime;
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

    public String getVendorName() {
        return vendorName;
    }

    @SdkDeprecated
    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getCityName() {
        return cityName;
    }

    @SdkDeprecated
    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCarControlType() {
        return carControlType;
    }

    public void setCarControlType(String carControlType) {
        this.carControlType = carControlType;
    }

    public String getBookedname() {
        return bookedname;
    }

    @SdkDeprecated
    public void setBookedname(String bookedname) {
        this.bookedname = bookedname;
    }

    public String getPassegername() {
        return passegername;
    }

    @SdkDeprecated
    public void setPassegername(String passegername) {
        this.passegername = passegername;
    }

    public String getBooknum() {
        return booknum;
    }

    public void setBooknum(String booknum) {
        this.booknum = booknum;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    @SdkDeprecated
    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public String getPasseger() {
        return passeger;
    }

    @SdkDeprecated
    public void setPasseger(String passeger) {
        this.passeger = passeger;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
