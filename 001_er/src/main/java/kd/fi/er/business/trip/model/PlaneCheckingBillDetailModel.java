/*
 * Holds one flight line of a checking bill kept under the er_planecheckingbill form: ticket,
 * route, cabin, schedule, itinerary, order status and the fee amounts. The constructor binds the
 * persistence handle and form id inherited from AbstractCheckingBillDetailModel.
 * addExistDataFilter extends the parent's duplicate-check filter with this traveler's id and a
 * legacy-format order number. The remaining members are accessor pairs over the fields.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.PlaneCheckingDetailDao;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;

/**
 * addExistDataFilter reads this entity name back at runtime to choose the order-number set. It is
 * the same string the constructor assigns to billFormId.
 */
@KDTripEntity(name = "er_planecheckingbill")
public class PlaneCheckingBillDetailModel extends AbstractCheckingBillDetailModel implements Cloneable {
    /**
     * 机票号
     */
    private String ticketNum;
    /**
     * 航班号
     */
    private String flightNo;
    /**
     * 出发城市
     */
    private String fromCityName;
    /**
     * 到达城市
     */
    private String toCityName;

    /**
     * Source-side traveler identifier; when it is not blank, addExistDataFilter adds it to the
     * user filter during the duplicate check.
     */
    @KDTripField(ignore = true)
    private String sourceTravelerId;

    /**
     * 机票金额
     */
    private BigDecimal ticketPrice;

    /**
     * 客票折扣
     */
    private BigDecimal discount;
    /**
     * 机场费
     */
    private BigDecimal airportPrice;
    /**
     * 燃油费
     */
    private BigDecimal fuelPrice;
    /**
     * 退废签手续费
     */
    private BigDecimal refundAmount;
    /**
     * 航意险费用
     */
    private BigDecimal assuranceAmount;

    /**
     * 服务费
     */
    private BigDecimal serviceFee;

    /**
     * 舱位
     */
    private String cabin;
    /**
     * 舱位号
     */
    private String cabinClass;
    /**
     * 起飞时间
     */
    private Date takeOffTime;
    /**
     * 到达时间
     */
    private Date landingtime;

    /**
     * 乘机人姓名
     */
    private String travelername;

    /**
     * 订单状态
     */
    @KDTripField(ignore = true, mustInput = true, alias = "订单状态")
    private PlaneOrderModel.OrderStatus orderStatus;
    /**
     * 行程单号
     */
    private String itinerarynum;
    /**
     * 行程单时间
     */
    private Date itinerarydate;
    /**
     * 机票状态
     */
    private String ticketstatus;
    /**
     * 电子行程单下载地址
     */
    @KDTripField(ignore = true)
    private String downloadlink;
    /**
     * 改签费
     */
    private BigDecimal endorsementAmount;
    /**
     * 承运公司
     */
    private String airlineName;
    /**
     * 最低价
     */
    private BigDecimal lowestPirce;
    /**
     * 其它费用
     */
    private BigDecimal otherAmount;

    /**
     * 是否是最低价
     */
    private String isLowestPirce;

    /**
     * Each instance creates its own PlaneCheckingDetailDao as handle and sets the form id that the
     * inherited logic works with.
     */
    public PlaneCheckingBillDetailModel() {
        handle = new PlaneCheckingDetailDao();
        this.billFormId = "er_planecheckingbill";
    }

    /**
     * Runs the parent's filtering first, then adds the plane-specific keys. For example, a
     * sourceTravelerId of "  " trims to empty and is skipped, while "T1" is added to the user
     * filter.
     */
    @Override
    public void addExistDataFilter(ExistDataModel existData) {
        super.addExistDataFilter(existData);
        if (this.sourceTravelerId != null && !this.sourceTravelerId.trim().isEmpty()) {
            existData.getUserFilter().add(this.sourceTravelerId);
        }
        // Reads this class's own KDTripEntity annotation, so the name here is
        // er_planecheckingbill. The lookup expects checingBillFilter to already hold a set under
        // that name before add is called.
        KDTripEntity entityAnnotation = this.getClass().getAnnotation(KDTripEntity.class);
        String entityName = entityAnnotation.name();
        Set<String> orderNums = this.existData.checingBillFilter.get(entityName);

        //订单判重时兼容老格式的订单号
        String oldOrderNum = CorpSync.splicOldOrderNum(this.parentordernum, this.ticketNum,this.orderType.getKey());
        // Builds the older order-number format from the parent order number, the ticket number and
        // the order type key. It goes into the same set, so orders stored under that format are
        // also matched as already present.
        orderNums.add(oldOrderNum);

    }

    public BigDecimal getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(BigDecimal otherAmount) {
        this.otherAmount = otherAmount;
    }

    public String getTicketNum() {
        return ticketNum;
    }

    public void setTicketNum(String ticketNum) {
        this.ticketNum = ticketNum;
    }

    public String getFlightNo() {
        return flightNo;
    }

    public void setFlightNo(String flightNo) {
        this.flightNo = flightNo;
    }

    public String getFromCityName() {
        return fromCityName;
    }

    public void setFromCityName(String fromCityName) {
        this.fromCityName = fromCityName;
    }

    public String getToCityName() {
        return toCityName;
    }

    public void setToCityName(String toCityName) {
        this.toCityName = toCityName;
    }

    public String getSourceTravelerId() {
        return sourceTravelerId;
    }

    public void setSourceTravelerId(String sourceTravelerId) {
        this.sourceTravelerId = sourceTravelerId;
    }

    /**
     * The prices and fee amounts are BigDecimal and stay null until set; the getters return the
     * stored value with no default of zero.
     */
    public BigDecimal getTicketPrice() {
        return ticketPrice;
    }

    public void setTicketPrice(BigDecimal ticketPrice) {
        this.ticketPrice = ticketPrice;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;

    }

    public BigDecimal getAirportPrice() {
        return airportPrice;
    }

    public void setAirportPrice(BigDecimal airportPrice) {
        this.airportPrice = airportPrice;
    }

    public BigDecimal getFuelPrice() {
        return fuelPrice;
    }

    public void setFuelPrice(BigDecimal fuelPrice) {
        this.fuelPrice = fuelPrice;
    }

    public BigDecimal getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(BigDecimal refundAmount) {
        this.refundAmount = refundAmount;
    }

    public BigDecimal getAssuranceAmount() {
        return assuranceAmount;
    }

    public void setAssuranceAmount(BigDecimal assuranceAmount) {
        this.assuranceAmount = assuranceAmount;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    /**
     * The status type is the OrderStatus enum nested in PlaneOrderModel. Its field is annotated
     * with mustInput and the alias 订单状态.
     */
    public PlaneOrderModel.OrderStatus getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(PlaneOrderModel.OrderStatus orderStatus) {
        this.orderStatus = orderStatus;
    }

    /**
     * Public so callers can copy a detail line; it delegates to the superclass clone. Implementing
     * Cloneable lets Object.clone run without throwing CloneNotSupportedException if the call
     * chain reaches it.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getCabin() {
        return cabin;
    }

    public void setCabin(String cabin) {
        this.cabin = cabin;
    }

    public String getCabinClass() {
        return cabinClass;
    }

    public void setCabinClass(String cabinClass) {
        this.cabinClass = cabinClass;
    }

    public Date getTakeOffTime() {
        return takeOffTime;
    }

    public void setTakeOffTime(Date takeOffTime) {
        this.takeOffTime = takeOffTime;
    }

    /**
     * Like takeOffTime, the landing time is a mutable Date that is stored and returned as the same
     * reference.
     */
    public Date getLandingtime() {
        return landingtime;
    }

    public void setLandingtime(Date landingtime) {
        this.landingtime = landingtime;
    }

    public String getTravelername() {
        return travelername;
    }

    public void setTravelername(String travelername) {
        this.travelername = travelername;
    }


    public Date getItinerarydate() {
        return itinerarydate;
    }

    public void setItinerarydate(Date itinerarydate) {
        this.itinerarydate = itinerarydate;
    }

    public String getItinerarynum() {
        return itinerarynum;
    }

    public void setItinerarynum(String itinerarynum) {
        this.itinerarynum = itinerarynum;
    }

    public String getTicketstatus() {
        return ticketstatus;
    }

    public void setTicketstatus(String ticketstatus) {
        this.ticketstatus = ticketstatus;
    }

    /**
     * The download link is marked ignore in its KDTripField annotation, like sourceTravelerId and
     * orderStatus.
     */
    public String getDownloadlink() {
        return downloadlink;
    }

    public void setDownloadlink(String downloadlink) {
        this.downloadlink = downloadlink;
    }

    public BigDecimal getEndorsementAmount() {
        return endorsementAmount;
    }

    public void setEndorsementAmount(BigDecimal endorsementAmount) {
        this.endorsementAmount = endorsementAmount;
    }

    public String getAirlineName() {
        return airlineName;
    }

    public void setAirlineName(String airlineName) {
        this.airlineName = airlineName;
    }
    /**
     * The lowest price is a BigDecimal amount, while isLowestPirce is a String flag rather than a
     * boolean. The accessor names keep the field spelling.
     */
    public BigDecimal getLowestPirce() {
        return lowestPirce;
    }

    public void setLowestPirce(BigDecimal lowestPirce) {
        this.lowestPirce = lowestPirce;
    }

    public String getIsLowestPirce() {
        return isLowestPirce;
    }

    public void setIsLowestPirce(String isLowestPirce) {
        this.isLowestPirce = isLowestPirce;
    }
}
