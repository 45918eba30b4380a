/*
 * Turns one Ctrip flight settlement record (a JSON object) into a one-element list of plane
 * checking-bill detail models. convert first pulls the settlement, base, passenger, rebook, refund
 * and flight sub-objects, putting an empty JSONObject in place of any that are missing so later
 * reads yield empty strings or zero. It then fills identity, dates, route and amount fields. Next
 * it overrides fields for rebook, refund, cancel or adjust rows according to OrderDetailType, and
 * builds the order number from the final order type. Last, it attaches itinerary print data by
 * matching ticket numbers; handelTicketNo and setProductType are helpers used along the way.
 */
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripClassUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

import org.apache.commons.lang.StringUtils;

public class CTripPlaneCheckingDetailConvert {
	private static final Log logger= LogFactory.getLog(CTripPlaneCheckingDetailConvert.class);

	/**
	 * Builds exactly one detail per call, since the only add happens at the end and there is no
	 * early return; a CloneNotSupportedException or a parse error from the batch-number date
	 * escapes to the caller.
	 */
	@SuppressWarnings("incomplete-switch")
	public static List<PlaneCheckingBillDetailModel> convert(JSONObject orderSettlementList) throws CloneNotSupportedException {

		List<PlaneCheckingBillDetailModel> details = new ArrayList<>(4);
		PlaneCheckingBillDetailModel planeCheckingBillDetailModel = new PlaneCheckingBillDetailModel();


		// Read with default 0 and allowed values 0 and 1; the value decides later whether the
		// Coupon amount is added to the service fee (1) or stored as the other amount.
		int coupons_tax_deduction = TripSyncConfigUtil.getIntValue("coupons_tax_deduction", 0,
				Arrays.asList(0, 1));

		JSONObject flightOrderSettlementBaseInfo = orderSettlementList.getJSONObject("OrderSettlementBaseInfo");
		// Replacing a missing section with an empty object lets every later getOrDefault call fall
		// back to an empty string instead of failing on null.
		flightOrderSettlementBaseInfo = flightOrderSettlementBaseInfo == null ? new JSONObject()
				: flightOrderSettlementBaseInfo;
		JSONObject flightOrderBaseInfo = orderSettlementList.getJSONObject("OrderBaseInfo");
		flightOrderBaseInfo = flightOrderBaseInfo == null ? new JSONObject() : flightOrderBaseInfo;
		JSONObject flightOrderPassenger = orderSettlementList.getJSONObject("OrderPassengerInfo");
		flightOrderPassenger = flightOrderPassenger == null ? new JSONObject() : flightOrderPassenger;
		// 机票->改签信息
		JSONObject flightOrderRebookInfo = orderSettlementList.getJSONObject("OrderRebookInfo");
		flightOrderRebookInfo = flightOrderRebookInfo == null ? new JSONObject() : flightOrderRebookInfo;
		// 机票->退票信息
		JSONObject flightOrderRefundInfo = orderSettlementList.getJSONObject("OrderRefundInfo");
		flightOrderRefundInfo = flightOrderRefundInfo == null ? new JSONObject() : flightOrderRefundInfo;
		// 机票->航班信息
		JSONObject orderFlightInfo = orderSettlementList.getJSONObject("OrderFlightInfo");
		orderFlightInfo = orderFlightInfo == null ? new JSONObject() : orderFlightInfo;
		// 开票信息
		JSONArray segmentPrintInfoList = orderFlightInfo.getJSONArray("SegmentPrintInfoList");
		segmentPrintInfoList = segmentPrintInfoList == null ? new JSONArray() : segmentPrintInfoList;

		//订单号
		String orderID = flightOrderSettlementBaseInfo.getOrDefault("OrderID", StringUtils.EMPTY).toString();
		//票号
		String ticketNo = flightOrderPassenger.getOrDefault("TicketNo", StringUtils.EMPTY).toString();
		// The journey ID from the base info becomes the bill number; it is empty when the key is
		// absent.
		planeCheckingBillDetailModel.setOaBillNum(flightOrderBaseInfo.getOrDefault("JourneyID", StringUtils.EMPTY).toString());
		// The stored ticket number drops everything up to the first hyphen, so "781-1234567890" is
		// stored as "1234567890".
		planeCheckingBillDetailModel.setTicketNum(handelTicketNo(ticketNo));
		planeCheckingBillDetailModel.setParentordernum(orderID);
		planeCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.O);
		planeCheckingBillDetailModel.setOrderStatus(PlaneOrderModel.OrderStatus.A);
		// fastjson's getIntValue yields 0 when AccountID is absent.
		planeCheckingBillDetailModel.setAccountID(flightOrderSettlementBaseInfo.getIntValue("AccountID"));
		planeCheckingBillDetailModel
				.setBatchno(flightOrderSettlementBaseInfo.getOrDefault("AccCheckBatchNo", StringUtils.EMPTY).toString());
		planeCheckingBillDetailModel
				.setSubBatchno(flightOrderSettlementBaseInfo.getOrDefault("SubAccCheckBatchNo", StringUtils.EMPTY).toString());
		// 账务处理日期
		Date happenDate=TripCommonUtil.strToDate(flightOrderSettlementBaseInfo.getOrDefault("CreateTime", StringUtils.EMPTY).toString(), "yyyy-MM-dd HH:mm:ss.SSS");
		// Default happen date is the settlement CreateTime; the block below may replace it.
		planeCheckingBillDetailModel.setHappendDate(happenDate);
		/*
		 * 是否通过携程返回值获取日账期
		 */
		if (!TripSyncConfigUtil.getBoolean("ttrip_period_value", Boolean.TRUE)) {
			String accCheckBatchNo = flightOrderSettlementBaseInfo.getOrDefault("AccCheckBatchNo", StringUtils.EMPTY).toString();
			if (accCheckBatchNo.contains("_")) {
				String date = accCheckBatchNo.substring(accCheckBatchNo.lastIndexOf("_") + 1);
				if (date.length() == 8) {
					Calendar cal = Calendar.getInstance();
					// Calendar months are zero-based, so one is subtracted from the parsed month.
					cal.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1,
							Integer.parseInt(date.substring(6, 8)));
					// Calendar.getInstance carries the current time of day and set(y, m, d) leaves
					// it in place, so hour, minute, second and millisecond are cleared to get
					// midnight of that day.
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					planeCheckingBillDetailModel.setHappendDate(cal.getTime());
				}
			}
		}
		planeCheckingBillDetailModel.setServer(Supplier.XIECHENG.name());
		// The order date uses the same millisecond timestamp pattern as the other timestamps in
		// this method.
		Date orderDate = TripCommonUtil.strToDate(flightOrderBaseInfo.getOrDefault("OrderDate", StringUtils.EMPTY).toString(),
				"yyyy-MM-dd HH:mm:ss.SSS");
		planeCheckingBillDetailModel.setOrderDate(orderDate);
		// FlightClass == I 国际，否则国内
		if ("I".equals(flightOrderBaseInfo.getOrDefault("FlightClass", StringUtils.EMPTY).toString())) {
			planeCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.B);
			// 国际机票
			planeCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.D);
		} else {
			planeCheckingBillDetailModel.setOrderSort(AbstractCheckingBillDetailModel.OrderSort.A);
			// 国内机票
			planeCheckingBillDetailModel.setOperationType(AbstractOrderModel.OperationType.B);
		}
		planeCheckingBillDetailModel.setOrderNatrue(AbstractOrderModel.OrderNatrue.A);// 常规订单
		// The product type comes from OrderType through setProductType, and the OrderType 2 branch
		// below sets it again.
		planeCheckingBillDetailModel.setProductType(setProductType(flightOrderSettlementBaseInfo.getIntValue("OrderType")));
		planeCheckingBillDetailModel.setSourceBookedId(flightOrderBaseInfo.getOrDefault("PreEmployeeID", StringUtils.EMPTY).toString());
		planeCheckingBillDetailModel.setBookedname(flightOrderBaseInfo.getOrDefault("Name", StringUtils.EMPTY).toString());
		planeCheckingBillDetailModel.setSourceTravelerId(flightOrderBaseInfo.getOrDefault("EmployeeID", StringUtils.EMPTY).toString());
		String travelername = flightOrderPassenger.getOrDefault("PassengerName", StringUtils.EMPTY).toString();
		planeCheckingBillDetailModel.setTravelername(travelername);

		//单笔服务费--服务费金额
		Integer orderType = flightOrderSettlementBaseInfo.getIntValue("OrderType");
		//orderType=1 携程机票
		//orderType=2 代理机票
		if (2==orderType) {

			// For OrderType 2 the total is only the post service fee, and the personal fee is what
			// remains of RealAmountWithPostServiceFee. For example, 530 with a fee of 30 gives a
			// total of 30.00 and a personal fee of 500.00.
			BigDecimal postServiceFee = TripClassUtil
					.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee"));
			planeCheckingBillDetailModel.setTotalAmount(postServiceFee.setScale(2, BigDecimal.ROUND_HALF_UP));

			BigDecimal personalfee = TripClassUtil.
					getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("RealAmountWithPostServiceFee"));
			planeCheckingBillDetailModel.setPersonalFee(personalfee.subtract(postServiceFee).setScale(2, BigDecimal.ROUND_HALF_UP));

			//代理机票的话,订单类型设置为服务费订单
			planeCheckingBillDetailModel.setProductType(AbstractOrderModel.ProductType.B);

		} else if(1==orderType){
			// 单笔机票--机票金额包含服务费
			BigDecimal amount = TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Amount"));
			// For OrderType 1 the total is Amount plus PostServiceFee, so 1000 and 20 give
			// 1020.00. Any other OrderType leaves the total and personal fee unset.
			BigDecimal PostServiceFee=TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee"));
			amount = amount.add(PostServiceFee);
			planeCheckingBillDetailModel.setTotalAmount(amount.setScale(2, BigDecimal.ROUND_HALF_UP));

			// 个人支付
			BigDecimal personalPayTicketFee = TripClassUtil
					.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayTicketFee"));// 个人支付票面
			BigDecimal personalPayOilFee = TripClassUtil
					.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayOilFee"));// 个人支付燃油
			BigDecimal personalPayBaseServiceFee = TripClassUtil
					.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayBaseServiceFee"));// 个人支付基准服务费
			BigDecimal personalPayRefundServiceFee = TripClassUtil.getDefaultBigDecimal(
					flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayRefundServiceFee"));// 个人支付退票服务费
			BigDecimal personalPayTax = TripClassUtil
					.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalPayTax"));// 个人支付机建
			BigDecimal rebookInsuranceFee = TripClassUtil
					.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("RebookInsuranceFee"));// 改签保险费
			BigDecimal personalChannelFee = TripClassUtil
					.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalChannelFee"));// 通道费
			BigDecimal personalRebookFee = TripClassUtil
					.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PersonalRebookFee"));// 个人支付改签费

			// The personal fee is the sum of the eight personally paid parts (ticket, fuel, base
			// service, refund service, tax, rebook insurance, channel and rebook fee), each
			// defaulting to zero, rounded half-up to two decimals.
			BigDecimal personalfee = personalPayTicketFee.add(personalPayOilFee).add(personalPayBaseServiceFee)
					.add(personalPayRefundServiceFee).add(personalPayTax).add(rebookInsuranceFee).add(personalChannelFee)
					.add(personalRebookFee);
			planeCheckingBillDetailModel.setPersonalFee(personalfee.setScale(2, BigDecimal.ROUND_HALF_UP));
		}
		planeCheckingBillDetailModel.setServiceFeePaytype("1");
		planeCheckingBillDetailModel.setFlightNo(orderFlightInfo.getOrDefault("Flight", StringUtils.EMPTY).toString());
		planeCheckingBillDetailModel.setFromCityName(orderFlightInfo.getOrDefault("DCityName", StringUtils.EMPTY).toString());
		String toCityName = orderFlightInfo.getOrDefault("ACityName", StringUtils.EMPTY).toString();
		planeCheckingBillDetailModel.setToCityName(toCityName);

		// The ticket price adds the price differential to the base Price; neither is rounded here.
		planeCheckingBillDetailModel.setTicketPrice(
				TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Price"))
						.add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PriceDifferential"))));
		// PriceRate is stored as a percentage, so 0.85 becomes 85.
		planeCheckingBillDetailModel.setDiscount(
				TripClassUtil.getDefaultBigDecimal(orderFlightInfo.getBigDecimal("PriceRate")).multiply(new BigDecimal(100))); // 机票折扣
		planeCheckingBillDetailModel
				.setAirportPrice(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Tax")));
		planeCheckingBillDetailModel
				.setFuelPrice(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("OilFee")));
		planeCheckingBillDetailModel
				.setRefundAmount(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Refund")));
		planeCheckingBillDetailModel
				.setAssuranceAmount(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("InsuranceFee")));
		// The service fee totals seven fee fields; PostServiceFee is counted here as well as in
		// the total amount above.
		planeCheckingBillDetailModel
				.setServiceFee(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ServiceFee"))
						.add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("RefundServiceFee")))
						.add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ReBookingServiceFee")))
						.add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ItineraryFee")))
						.add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("ServicePackagePrice")))
						.add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("PostServiceFee")))
						.add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("SendTicketFee")))
				);
		planeCheckingBillDetailModel.setCabin(orderFlightInfo.getOrDefault("ClassName", StringUtils.EMPTY).toString()); // 机票舱位
		planeCheckingBillDetailModel.setCabinClass(orderFlightInfo.getOrDefault("SubClass", StringUtils.EMPTY).toString());
		planeCheckingBillDetailModel.setAirlineName(orderFlightInfo.getOrDefault("AirLineName", StringUtils.EMPTY).toString());
		planeCheckingBillDetailModel.setTakeOffTime(TripCommonUtil
				.strToDate(orderFlightInfo.getOrDefault("TakeOffTime", StringUtils.EMPTY).toString(), "yyyy-MM-dd HH:mm:ss.SSS"));
		planeCheckingBillDetailModel.setLandingtime(TripCommonUtil
				.strToDate(orderFlightInfo.getOrDefault("ArrivalTime", StringUtils.EMPTY).toString(), "yyyy-MM-dd HH:mm:ss.SSS"));
		// The base order number is built from the original passenger name and arrival city before
		// the switch, so the rebook values set later do not change it.
		String orderNumNotype = CorpSync.splicOrderNumNotype(orderID, travelername, toCityName);
		
		// OrderDetailType 订单状态，保存，预订，签发，成功，退票，改签等。
		String orderDetailType = flightOrderSettlementBaseInfo.getOrDefault("OrderDetailType", StringUtils.EMPTY).toString();
		// 优惠券
		BigDecimal coupon = TripClassUtil
				.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("Coupon"));
		// The coupon amount is added to the service fee as is; this happens before the switch and
		// is not rolled back for any order type.
		if(coupons_tax_deduction==1){
			//服务费扣减
			planeCheckingBillDetailModel.setServiceFee(planeCheckingBillDetailModel.getServiceFee().add(coupon));
		}else{
			//其他
			planeCheckingBillDetailModel.setOtherAmount(coupon);
		}

		// Only the four listed detail types change the row; any other value, including an empty
		// one, keeps the order type and status set at the start.
		switch (orderDetailType) {
		case "改签":
			// A rebook row takes its ticket, flight, passenger, route, cabin, airline and times
			// from the rebook info, replacing the values copied from the original flight.
			if (flightOrderRebookInfo != null) {
				planeCheckingBillDetailModel
						.setTicketNum(handelTicketNo(flightOrderRebookInfo.getOrDefault("TicketNo", StringUtils.EMPTY).toString()));
				planeCheckingBillDetailModel.setFlightNo(flightOrderRebookInfo.getOrDefault("ExchangeFlight", StringUtils.EMPTY).toString());
				travelername = flightOrderRebookInfo.getOrDefault("PassengerName", StringUtils.EMPTY).toString();
				planeCheckingBillDetailModel.setTravelername(travelername);
				planeCheckingBillDetailModel
						.setFromCityName(flightOrderRebookInfo.getOrDefault("DCityName", StringUtils.EMPTY).toString());
				toCityName = flightOrderRebookInfo.getOrDefault("ACityName", StringUtils.EMPTY).toString();
				planeCheckingBillDetailModel.setToCityName(toCityName);
				planeCheckingBillDetailModel
						.setCabin(flightOrderRebookInfo.getOrDefault("CClass", StringUtils.EMPTY).toString());
				planeCheckingBillDetailModel
						.setCabinClass(flightOrderRebookInfo.getOrDefault("CClassName", StringUtils.EMPTY).toString());
				planeCheckingBillDetailModel
						.setAirlineName(flightOrderRebookInfo.getOrDefault("RebookAirLineName", StringUtils.EMPTY).toString());
				// Rebook times go through fastjson's getDate rather than the millisecond pattern
				// used for the original flight times.
				planeCheckingBillDetailModel.setTakeOffTime(flightOrderRebookInfo.getDate("RebookTakeOffTime"));
				planeCheckingBillDetailModel.setLandingtime(flightOrderRebookInfo.getDate("RebookArrivalTime"));
			}
			// The rebook order type also decides the suffix added to the order number below.
			planeCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.G);
			planeCheckingBillDetailModel.setOrderStatus(PlaneOrderModel.OrderStatus.C);
			break;
		case "退票":
			// A refund row replaces only the ticket and flight number; the route and passenger
			// stay as they were.
			if (flightOrderRefundInfo != null) {
				planeCheckingBillDetailModel
						.setTicketNum(handelTicketNo(flightOrderRefundInfo.getOrDefault("TicketNo", StringUtils.EMPTY).toString()));
				planeCheckingBillDetailModel.setFlightNo(flightOrderRefundInfo.getOrDefault("Flight", StringUtils.EMPTY).toString());
			}
			// Refund rows get their own order type and status, so the order number suffix below
			// differs from an ordinary row.
			planeCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.T);
			planeCheckingBillDetailModel.setOrderStatus(PlaneOrderModel.OrderStatus.E);
			break;
		// A cancel row changes only the order type; the status stays as set at the start.
		case "取消":
			planeCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.Q);
			break;
		case "调整":
			// Adjust rows, like cancel rows, keep the ordinary status and change only the order
			// type.
			planeCheckingBillDetailModel.setOrderType(AbstractOrderModel.OrderType.Z);
			break;
		}

		// The endorsement amount is the date change fee plus the tax difference, each defaulting
		// to zero.
		planeCheckingBillDetailModel
				.setEndorsementAmount(
						TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("DateChangeFee"))
								.add(TripClassUtil.getDefaultBigDecimal(flightOrderSettlementBaseInfo.getBigDecimal("TaxFeeDifferential"))));
		// Adding the order type key to the base number keeps rows of different types for the same
		// order, passenger and city apart.
		planeCheckingBillDetailModel.setOrderNum(orderNumNotype + "-" + planeCheckingBillDetailModel.getOrderType().getKey());

		// 开票信息
		if (segmentPrintInfoList != null) {
			// Each print entry is compared with the original passenger ticket, even on rebook or
			// refund rows. With both sides stripped, a later matching entry overwrites the values
			// set by an earlier one.
			for (int j = 0; j < segmentPrintInfoList.size(); j++) {
				JSONObject segmentPrintInfo = segmentPrintInfoList.getJSONObject(j);
				if (segmentPrintInfo != null) {
					// Both ticket numbers go through handelTicketNo, so a prefixed and an
					// unprefixed form of the same ticket still match.
					String segmentTicketNo = handelTicketNo(segmentPrintInfo.getOrDefault("TicketNo", StringUtils.EMPTY).toString());
					if (StringUtils.equals(handelTicketNo(ticketNo), segmentTicketNo)) {
						String printNo = segmentPrintInfo.getOrDefault("PrintNo", StringUtils.EMPTY).toString();
						if (printNo != null) {
							planeCheckingBillDetailModel.setItinerarynum(printNo);
						}

						String printTime = segmentPrintInfo.getOrDefault("PrintTime", StringUtils.EMPTY).toString();
						if (printTime != null) {
							// The print time is parsed by convertToDate with no explicit pattern,
							// unlike the other timestamps.
							planeCheckingBillDetailModel.setItinerarydate(
									TripCommonUtil.convertToDate(segmentPrintInfo.getOrDefault("PrintTime", StringUtils.EMPTY).toString()));
						}
					}
				}
			}
		}

		// The model is added only after every field is set, so callers always receive exactly one
		// complete element.
		details.add(planeCheckingBillDetailModel);
		return details;
	}

	/**
	 * Returns the text after the first hyphen, so "a-b-c" gives "b-c". Null or hyphen-free input
	 * is returned unchanged.
	 */
	private static String handelTicketNo(String ticketNo) {

		if (ticketNo != null && ticketNo.contains("-")) {
			ticketNo = ticketNo.substring(ticketNo.indexOf("-") + 1, ticketNo.length());
			return ticketNo;
		}
		return ticketNo;
	}

	/**
	 * OrderType 1 maps to A; every other value, including the 0 that a missing key yields, maps to
	 * B.
	 */
	private static AbstractOrderModel.ProductType setProductType(int productType) {
		if (1 == productType) {
			return AbstractOrderModel.ProductType.A;
		} else {
			return AbstractOrderModel.ProductType.B;
		}
	}
}
