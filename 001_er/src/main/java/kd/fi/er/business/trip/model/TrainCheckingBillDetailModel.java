/*
 * Holds one train-ticket line of a checking bill: route, departure and arrival times, seat,
 * passenger, vendor and amounts, read and written through plain accessors. The constructor ties it
 * to a TrainCheckingDetailDao handle, AbstractOrderModel.OperationType.F and the
 * er_traincheckingbill form, which is also the KDTripEntity name on the class. addExistDataFilter
 * adds the passenger id to the superclass user filter, the same way PlaneOrderModel adds its
 * source traveler id.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.TrainCheckingDetailDao;

/**
 * 火车票对账单明细
 */
@KDTripEntity(name = "er_traincheckingbill")
public class TrainCheckingBillDetailModel extends AbstractCheckingBillDetailModel implements Cloneable {

	/**
	 * Fills the inherited handle field, not the orderHandle field that PlaneOrderModel sets, and
	 * takes its operation type from the AbstractOrderModel enum.
	 */
	public TrainCheckingBillDetailModel(){
		super();
		this.handle = new TrainCheckingDetailDao();
		this.operationType = AbstractOrderModel.OperationType.F;
		this.billFormId = "er_traincheckingbill";
	}

	private String departAddress;
	private String arriveAddress;
	private String departCity;
    private String arriveCity;
	private Date departTime;
	private Date arriveTime;
	private BigDecimal serviceFee;
	/**
	 * A free String rather than the PlaneOrderModel.OrderStatus enum, so no set of codes is
	 * enforced here.
	 */
	private String orderStatus;


	/**
	 * Carries ignore = true, yet addExistDataFilter still adds it to the user filter; passegername
	 * below holds the display name separately.
	 */
	@KDTripField(ignore = true)
	private String passeger;
	private String passegername;
	private String vendorname;	
	
	private String trainseat;
	private BigDecimal ticketPrice;	
	/**
	 * Spelled in lower case, so its accessors are getRefundamount and setRefundamount, unlike
	 * getRefundAmount in PlaneOrderModel.
	 */
	private BigDecimal refundamount;
	private BigDecimal assuranceAmount;
    
	public String getDepartCity() {
		return departCity;
	}

	public void setDepartCity(String departCity) {
		this.departCity = departCity;
	}

	public String getArriveCity() {
		return arriveCity;
	}

	public void setArriveCity(String arriveCity) {
		this.arriveCity = arriveCity;
	}

	/**
	 * Superclass filters go in first. The passenger id is then added only when it is non-null and
	 * not blank, and without trimming, so " 42 " is added with its spaces.
	 */
	@Override
	public void addExistDataFilter(ExistDataModel existData) {
		super.addExistDataFilter(existData);
		if(passeger != null && !passeger.trim().isEmpty()) {
			existData.getUserFilter().add(passeger);
		}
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

	public Date getDepartTime() {
		return departTime;
	}

	public void setDepartTime(Date departTime) {
		this.departTime = departTime;
	}

	public Date getArriveTime() {
		return arriveTime;
	}

	public void setArriveTime(Date arriveTime) {
		this.arriveTime = arriveTime;
	}

	public BigDecimal getServiceFee() {
		return serviceFee;
	}
	
	public void setServiceFee(BigDecimal serviceFee) {
		this.serviceFee = serviceFee;
	}
	
	public String getOrderStatus() {
		return orderStatus;
	}
	
	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}
	
	public String getPasseger() {
		return passeger;
	}
	
	public void setPasseger(String passeger) {
		this.passeger = passeger;
	}
	
	public String getPassegername() {
		return passegername;
	}
	
	public void setPassegername(String passegername) {
		this.passegername = passegername;
	}
	
	public String getVendorname() {
		return vendorname;
	}
	
	public void setVendorname(String vendorname) {
		this.vendorname = vendorname;
	}
	
	public String getTrainseat() {
		return trainseat;
	}
	
	public void setTrainseat(String trainseat) {
		this.trainseat = trainseat;
	}
	

	public BigDecimal getTicketPrice() {
		return ticketPrice;
	}

	public void setTicketPrice(BigDecimal ticketPrice) {
		this.ticketPrice = ticketPrice;
	}

	public BigDecimal getRefundamount() {
		return refundamount;
	}
	
	public void setRefundamount(BigDecimal refundamount) {
		this.refundamount = refundamount;
	}
	
	public BigDecimal getAssuranceAmount() {
		return assuranceAmount;
	}

	public void setAssuranceAmount(BigDecimal assuranceAmount) {
		this.assuranceAmount = assuranceAmount;
	}
	
}
