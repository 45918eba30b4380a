/*
 * Holds one flight-ticket order as a mutable bean of route, flight, cabin, price breakdown, status
 * and itinerary fields, read and written through plain accessors that do no validation. The
 * constructor ties the model to a PlaneOrderDao handle, operation type B and the er_planebill
 * form, which is the same string as the KDTripEntity name on the class. Two nested enums pair each
 * order or ticket state with a fixed code string that callers read through getKey.
 * addExistDataFilter is the only overridden method: it extends the superclass filter with the
 * source traveler id.
 */
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.dao.PlaneOrderDao;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 机票
 */
@KDTripEntity(name = "er_planebill")
public class PlaneOrderModel extends AbstractOrderModel {

	/**
	 * Fills three fields inherited from the superclass: the data access object, the operation type
	 * and the form id.
	 */
	@SdkDeprecated
	public PlaneOrderModel(){
		// The superclass constructor runs before the assignments below, so any values it gives
		// these three fields are replaced here.
		super();
		this.orderHandle = new PlaneOrderDao();
		this.operationType = OperationType.B;
		this.billFormId = "er_planebill";
	}

	//ER_PLANEBILL
	private String pnr;
	private String ticketNum;
	private String overDesc;
	private String refundReason;
	private String changeReason;
	private String changeType;
	/**
	 * Code and display-name pairs such as fromCity and fromCityName, or takeoffPort and
	 * takeoffPortName, are set separately, and nothing in this class keeps a name in step with its
	 * code.
	 */
	private String fromCity;
	private String fromCityName;
	private String takeoffPort;
	private String takeoffPortName;
	private String toCity;
	private String toCityName;
	private String landingPort;
	private String landingPortName;
	private String airline;
	private String airlineName;
	private String flightNo;
	private String cabin;
	private String overflag;

	/**
	 * This field carries ignore = true, yet addExistDataFilter below still adds it to the user
	 * filter when it is not blank.
	 */
	@KDTripField(ignore = true)
	private String sourcetravelerid;
	
	/**
	 * Starts at OrderStatus.A, so a model whose status is never set reports A and its key 40000.
	 */
	@KDTripField(ignore = true)
	private OrderStatus orderStatus = OrderStatus.A;
	/**
	 * Starts at TicketStatus.B, so an unset ticket status reports the key UNUSED.
	 */
	@KDTripField(ignore = true)
	private TicketStatus ticketStatus = TicketStatus.B;
	/**
	 * This field and the nine amount fields after it, through standPrice, carry orderUpdateCol =
	 * true; otherAmount and lowestPirce further down are BigDecimal too but have no KDTripField
	 * flag.
	 */
	@KDTripField(orderUpdateCol = true)
	private BigDecimal ticketPrice;
	@KDTripField(orderUpdateCol = true)
	private BigDecimal discount;
	@KDTripField(orderUpdateCol = true)
	private BigDecimal airportPrice;
	@KDTripField(orderUpdateCol = true)
	private BigDecimal tax;
	@KDTripField(orderUpdateCol = true)
	private BigDecimal fuelPrice;
	@KDTripField(orderUpdateCol = true)
	private BigDecimal refundAmount;
	@KDTripField(orderUpdateCol = true)
	private BigDecimal endorsementAmount;
	@KDTripField(orderUpdateCol = true)
	private BigDecimal assuranceAmount;
	@KDTripField(orderUpdateCol = true)
	private BigDecimal serviceFee;
	@KDTripField(orderUpdateCol = true)
	private BigDecimal standPrice;
	
	private String chooseNotMinReason;
	private String cabinClass;
	/**
	 * The setters store the caller's Date object itself, so later changes to that object show
	 * through the getters.
	 */
	private Date takeoffTime;
	private Date landingTime;

	private String travelername;
	private String bookedname;
	/**
	 * A plain String kept apart from the orderStatus enum; it is not derived from orderStatus, so
	 * the two can disagree unless the caller sets both.
	 */
	private String orderStatusName;

	/**
	 * 行程单时间
	 */
	private Date itinerarydate;
	/**
	 * 行程单号
	 */
	private String itinerarynum;

	@KDTripField(ignore = true)
	private String downloadlink;

	/**
	 * 其他费用
	 */
	private BigDecimal otherAmount;

	/**
	 * 参考最低价
	 */
	private BigDecimal lowestPirce;

	/**
	 * 是否预订了最低价
	 */
	private String isLowestPirce;

	/**
	 * 父图片后缀
	 */
	private String imageSuffixes;

	/**
	 * travelername and bookedname are display strings; sourcetravelerid is the only traveler id
	 * this class holds.
	 */
	@SdkDeprecated
	public String getTravelername() {
		return travelername;
	}

	@SdkDeprecated
	public void setTravelername(String travelername) {
		this.travelername = travelername;
	}

	@SdkDeprecated
	public String getBookedname() {
		return bookedname;
	}

	@SdkDeprecated
	public void setBookedname(String bookedname) {
		this.bookedname = bookedname;
	}

	public String getOrderStatusName() {
		return orderStatusName;
	}

	public void setOrderStatusName(String orderStatusName) {
		this.orderStatusName = orderStatusName;
	}

	/**
	 * Thirteen order states, A to M. Each constant is built from a localized label and a numeric
	 * code string, and the instance stores the code as key.
	 */
	public enum OrderStatus{
		/**
		 * 已出票
		 */
		A(getA(),"40000"),
		/**
		 * 改签中
		 */
		B(getB(),"50301"),
		/**
		 * 已改签
		 */
		C(getC(),"50302"),
		/**
		 * 退票中
		 */
		D(getD(),"50201"),
		/**
		 * 已退票
		 */
		E(getE(),"50202"),
		/**
		 * 已提交
		 */
		F(getF(),"10000"),
		/**
		 * 已预定
		 */
		G(getG(),"20000"),
		/**
		 * 出票中
		 */
		H(getH(),"40100"),
		/**
		 * 已部分出票
		 */
		I(getI(),"50203"),
		/**
		 * 改签失败
		 */
		J(getJ(),"55555"),
		/**
		 * 改签已取消
		 */
		K(getK(),"55554"),
		/**
		 * 已取消
		 */
		L(getL(),"30000"),
		/**
		 * 未知
		 */
		M(getM(),"9999")
		;



		/**
		 * Assigned only in the constructor, so a constant's key never changes after the enum class
		 * loads.
		 */
		private String key;


		OrderStatus(String name, String key) {
			this.key = key;
		}

		/**
		 * Each helper loads one localized label through ResManager.loadKDString, passing the
		 * default Chinese text, a resource id of the form PlaneOrderModel_n and fi-er-business.
		 * The helpers are static because the constant arguments are evaluated while the enum class
		 * is initialized, before any instance exists to call an instance method on.
		 */
		private static String getA() {
			return ResManager.loadKDString("已出票", "PlaneOrderModel_0", "fi-er-business", new Object[0]);
		}

		private static String getB() {
			return ResManager.loadKDString("改签中", "PlaneOrderModel_1", "fi-er-business", new Object[0]);
		}

		private static String getC() {
			return ResManager.loadKDString("已改签", "PlaneOrderModel_2", "fi-er-business", new Object[0]);
		}

		private static String getD() {
			return ResManager.loadKDString("退票中", "PlaneOrderModel_3", "fi-er-business", new Object[0]);
		}

		private static String getE() {
			return ResManager.loadKDString("已退票", "PlaneOrderModel_4", "fi-er-business", new Object[0]);
		}

		private static String getF() {
			return ResManager.loadKDString("已提交", "PlaneOrderModel_5", "fi-er-business", new Object[0]);
		}

		private static String getG() {
			return ResManager.loadKDString("已预订", "PlaneOrderModel_6", "fi-er-business", new Object[0]);
		}

		private static String getH() {
			return ResManager.loadKDString("出票中", "PlaneOrderModel_7", "fi-er-business", new Object[0]);
		}

		private static String getI() {
			return ResManager.loadKDString("已部分出票", "PlaneOrderModel_8", "fi-er-business", new Object[0]);
		}

		private static String getJ() {
			return ResManager.loadKDString("改签失败", "PlaneOrderModel_9", "fi-er-business", new Object[0]);
		}

		private static String getK() {
			return ResManager.loadKDString("改签已取消", "PlaneOrderModel_10", "fi-er-business", new Object[0]);
		}

		private static String getL() {
			return ResManager.loadKDString("已取消", "PlaneOrderModel_11", "fi-er-business", new Object[0]);
		}

		/**
		 * Uses PlaneOrderModel_14 because the TicketStatus labels below already take _12 and _13.
		 */
		private static String getM() {
			return ResManager.loadKDString("未知", "PlaneOrderModel_14", "fi-er-business", new Object[0]);
		}

		/**
		 * Returns the code string, for example 50202 for E.
		 */
		@SdkDeprecated
		public String getKey() {
			return key;
		}
	}

	public BigDecimal getOtherAmount() {
		return otherAmount;
	}

	@SdkDeprecated
	public void setOtherAmount(BigDecimal otherAmount) {
		this.otherAmount = otherAmount;
	}

	/**
	 * Four ticket states whose keys are upper-case English words; the constructor and getKey
	 * follow the same pattern as OrderStatus.
	 */
	public enum TicketStatus{
		/**
		 * 已使用
		 */
		A(getA(),"USED"),
		/**
		 * 未使用
		 */
		B(getB(),"UNUSED"),
		/**
		 * 已退票
		 */
		C(getC(),"REFOUND"),
		/**
		 * 已改签
		 */
		D(getD(),"CHANGED")
		;
		private String key;

		private static String getA() {
			return ResManager.loadKDString("已使用", "PlaneOrderModel_12", "fi-er-business", new Object[0]);
		}

		private static String getB() {
			return ResManager.loadKDString("未使用", "PlaneOrderModel_13", "fi-er-business", new Object[0]);
		}

		/**
		 * Reuses resource id PlaneOrderModel_4, the same id OrderStatus.getE loads, so both enums
		 * draw that label from one entry; getD shares PlaneOrderModel_2 with OrderStatus.getC in
		 * the same way.
		 */
		private static String getC() {
			return ResManager.loadKDString("已退票", "PlaneOrderModel_4", "fi-er-business", new Object[0]);
		}

		private static String getD() {
			return ResManager.loadKDString("已改签", "PlaneOrderModel_2", "fi-er-business", new Object[0]);
		}

		/**
		 * Stores only the code string as key.
		 */
		TicketStatus(String name, String key) {
			this.key = key;
		}

		public String getKey() {
			return key;
		}
	}

	public String getPnr() {
		return pnr;
	}

	public void setPnr(String pnr) {
		this.pnr = pnr;
	}

	@SdkDeprecated
	public String getTicketNum() {
		return ticketNum;
	}

	@SdkDeprecated
	public void setTicketNum(String ticketNum) {
		this.ticketNum = ticketNum;
	}

	public String getOverDesc() {
		return overDesc;
	}

	@SdkDeprecated
	public void setOverDesc(String overDesc) {
		this.overDesc = overDesc;
	}

	@SdkDeprecated
	public String getRefundReason() {
		return refundReason;
	}

	@SdkDeprecated
	public void setRefundReason(String refundReason) {
		this.refundReason = refundReason;
	}

	@SdkDeprecated
	public String getChangeReason() {
		return changeReason;
	}

	@SdkDeprecated
	public void setChangeReason(String changeReason) {
		this.changeReason = changeReason;
	}

	public String getChangeType() {
		return changeType;
	}

	public void setChangeType(String changeType) {
		this.changeType = changeType;
	}

	public String getFromCity() {
		return fromCity;
	}

	public void setFromCity(String fromCity) {
		this.fromCity = fromCity;
	}

	@SdkDeprecated
	public String getFromCityName() {
		return fromCityName;
	}

	@SdkDeprecated
	public void setFromCityName(String fromCityName) {
		this.fromCityName = fromCityName;
	}

	public String getTakeoffPort() {
		return takeoffPort;
	}

	public void setTakeoffPort(String takeoffPort) {
		this.takeoffPort = takeoffPort;
	}

	public String getTakeoffPortName() {
		return takeoffPortName;
	}

	@SdkDeprecated
	public void setTakeoffPortName(String takeoffPortName) {
		this.takeoffPortName = takeoffPortName;
	}

	public String getToCity() {
		return toCity;
	}

	public void setToCity(String toCity) {
		this.toCity = toCity;
	}

	@SdkDeprecated
	public String getToCityName() {
		return toCityName;
	}

	@SdkDeprecated
	public void setToCityName(String toCityName) {
		this.toCityName = toCityName;
	}

	public String getLandingPort() {
		return landingPort;
	}

	public void setLandingPort(String landingPort) {
		this.landingPort = landingPort;
	}

	public String getLandingPortName() {
		return landingPortName;
	}

	@SdkDeprecated
	public void setLandingPortName(String landingPortName) {
		this.landingPortName = landingPortName;
	}

	public String getAirline() {
		return airline;
	}

	public void setAirline(String airline) {
		this.airline = airline;
	}

	@SdkDeprecated
	public String getAirlineName() {
		return airlineName;
	}

	@SdkDeprecated
	public void setAirlineName(String airlineName) {
		this.airlineName = airlineName;
	}

	@SdkDeprecated
	public String getFlightNo() {
		return flightNo;
	}

	@SdkDeprecated
	public void setFlightNo(String flightNo) {
		this.flightNo = flightNo;
	}

	public String getCabin() {
		return cabin;
	}

	@SdkDeprecated
	public void setCabin(String cabin) {
		this.cabin = cabin;
	}

	public String getOverflag() {
		return overflag;
	}

	@SdkDeprecated
	public void setOverflag(String overflag) {
		this.overflag = overflag;
	}

	public String getSourcetravelerid() {
		return sourcetravelerid;
	}

	@SdkDeprecated
	public void setSourcetravelerid(String sourcetravelerid) {
		this.sourcetravelerid = sourcetravelerid;
	}

	/**
	 * Returns A unless a setter has changed it, and returns null only if setOrderStatus was given
	 * null.
	 */
	@SdkDeprecated
	public OrderStatus getOrderStatus() {
		return orderStatus;
	}

	@SdkDeprecated
	public void setOrderStatus(OrderStatus orderStatus) {
		this.orderStatus = orderStatus;
	}

	/**
	 * Returns B unless setTicketStatus has changed it.
	 */
	public TicketStatus getTicketStatus() {
		return ticketStatus;
	}

	@SdkDeprecated
	public void setTicketStatus(TicketStatus ticketStatus) {
		this.ticketStatus = ticketStatus;
	}

	/**
	 * Returns the stored BigDecimal as it was set, which may be null; no amount field in this
	 * class is defaulted, rounded or checked against the others.
	 */
	public BigDecimal getTicketPrice() {
		return ticketPrice;
	}

	@SdkDeprecated
	public void setTicketPrice(BigDecimal ticketPrice) {
		this.ticketPrice = ticketPrice;
	}

	public BigDecimal getDiscount() {
		return discount;
	}

	@SdkDeprecated
	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}

	public BigDecimal getAirportPrice() {
		return airportPrice;
	}

	@SdkDeprecated
	public void setAirportPrice(BigDecimal airportPrice) {
		this.airportPrice = airportPrice;
	}

	public BigDecimal getFuelPrice() {
		return fuelPrice;
	}

	@SdkDeprecated
	public void setFuelPrice(BigDecimal fuelPrice) {
		this.fuelPrice = fuelPrice;
	}

	@SdkDeprecated
	public BigDecimal getRefundAmount() {
		return refundAmount;
	}

	@SdkDeprecated
	public void setRefundAmount(BigDecimal refundAmount) {
		this.refundAmount = refundAmount;
	}

	@SdkDeprecated
	public BigDecimal getEndorsementAmount() {
		return endorsementAmount;
	}

	@SdkDeprecated
	public void setEndorsementAmount(BigDecimal endorsementAmount) {
		this.endorsementAmount = endorsementAmount;
	}

	public BigDecimal getAssuranceAmount() {
		return assuranceAmount;
	}

	@SdkDeprecated
	public void setAssuranceAmount(BigDecimal assuranceAmount) {
		this.assuranceAmount = assuranceAmount;
	}

	@SdkDeprecated
	public BigDecimal getServiceFee() {
		return serviceFee;
	}

	@SdkDeprecated
	public void setServiceFee(BigDecimal serviceFee) {
		this.serviceFee = serviceFee;
	}

	public BigDecimal getStandPrice() {
		return standPrice;
	}

	@SdkDeprecated
	public void setStandPrice(BigDecimal standPrice) {
		this.standPrice = standPrice;
	}

	public String getChooseNotMinReason() {
		return chooseNotMinReason;
	}

	@SdkDeprecated
	public void setChooseNotMinReason(String chooseNotMinReason) {
		this.chooseNotMinReason = chooseNotMinReason;
	}

	public String getCabinClass() {
		return cabinClass;
	}

	@SdkDeprecated
	public void setCabinClass(String cabinClass) {
		this.cabinClass = cabinClass;
	}

	public Date getTakeoffTime() {
		return takeoffTime;
	}

	@SdkDeprecated
	public void setTakeoffTime(Date takeoffTime) {
		this.takeoffTime = takeoffTime;
	}

	public Date getLandingTime() {
		return landingTime;
	}

	@SdkDeprecated
	public void setLandingTime(Date landingTime) {
		this.landingTime = landingTime;
	}

	/**
	 * Runs the superclass filter setup first, then adds this order's source traveler id to the
	 * user filter of the same ExistDataModel.
	 */
	@Override
	public void addExistDataFilter(ExistDataModel existData) {
		super.addExistDataFilter(existData);
		// Blank ids are skipped: null, an empty string and spaces only add nothing. Because trim
		// is used only for the test, a value such as " u1 " is added with its spaces.
		if(null != sourcetravelerid && !sourcetravelerid.trim().isEmpty()) {
			existData.getUserFilter().add(sourcetravelerid);
		}
	}

	public BigDecimal getTax() {
		return tax;
	}

	@SdkDeprecated
	public void setTax(BigDecimal tax) {
		this.tax = tax;
	}

	public Date getItinerarydate() {
		return itinerarydate;
	}

	@SdkDeprecated
	public void setItinerarydate(Date itinerarydate) {
		this.itinerarydate = itinerarydate;
	}

	public String getItinerarynum() {
		return itinerarynum;
	}

	@SdkDeprecated
	public void setItinerarynum(String itinerarynum) {
		this.itinerarynum = itinerarynum;
	}

	public String getDownloadlink() {
		return downloadlink;
	}

	public void setDownloadlink(String downloadlink) {
		this.downloadlink = downloadlink;
	}

	public BigDecimal getLowestPirce() {
		return lowestPirce;
	}

	@SdkDeprecated
	public void setLowestPirce(BigDecimal lowestPirce) {
		this.lowestPirce = lowestPirce;
	}

	/**
	 * Kept as a String flag rather than a boolean, and never compared here with lowestPirce or
	 * ticketPrice.
	 */
	public String getIsLowestPirce() {
		return isLowestPirce;
	}

	public void setIsLowestPirce(String isLowestPirce) {
		this.isLowestPirce = isLowestPirce;
	}

	public String getImageSuffixes() {
		return imageSuffixes;
	}

	public void setImageSuffixes(String imageSuffixes) {
		this.imageSuffixes = imageSuffixes;
	}



}
