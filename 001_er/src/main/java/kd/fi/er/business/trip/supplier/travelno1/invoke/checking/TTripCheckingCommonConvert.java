/*
 * Fills the fields that every kind of bill detail shares, using one bill detail JSON object and
 * its bill head JSON. buildCheckingCommonData copies identifiers, dates, type codes and fees, and
 * sets the traveller fields for the model's subtype. It then builds the order and parent order
 * numbers and ends by calling queryAndBuildCostOrg. That method looks up the settlement company
 * and department in bos_org and stores their ids as strings on the model.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke.checking;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.model.MealCheckingBillDetailModel;
import kd.fi.er.business.trip.model.PlaneCheckingBillDetailModel;
import kd.fi.er.business.trip.model.TrainCheckingBillDetailModel;
import kd.fi.er.business.trip.model.VehicleCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TTripPropMapping;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.utils.TripDataDealUtils;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 查询账单明细相关基本信息
 */
public class TTripCheckingCommonConvert {
    /**
     * Separator used in the batch number, order number and parent order number.
     */
    private static String splitSign = "-";
	private final static Log logger = LogFactory.getLog(TTripCheckingCommonConvert.class);
	/**
	 * 设置账单明细基本数据
	 */
	public static void buildCheckingCommonData(AbstractCheckingBillDetailModel checkingModel, JSONObject checkingJson, JSONObject headJson) {
		checkingModel.setServer(Supplier.CHAILVYIHAO.name());// 服务商
		checkingModel.setOrderNum(checkingJson.getString("orderId"));// 订单号
		// Bill "B9" with product type "3" gives batch "B9-3", which matches the header's bill
		// number for the same product type.
		checkingModel.setBatchno(checkingJson.getString("billNo")+splitSign+checkingJson.getString("productType"));// 批次号
		checkingModel.setOaBillNum(checkingJson.getString("corporationApplyNo"));// OA单号
		checkingModel.setOrderDate(TripCommonUtil.convertToDate(checkingJson.getString("tradeTime")));// 订单日期
		// The ttrip_period_value setting defaults to true, which dates the detail by its trade
		// time. When the setting is false, the date is derived from the head's billPeriod.
		if (TripSyncConfigUtil.getBoolean("ttrip_period_value",true)) {
		    checkingModel.setHappendDate(TripCommonUtil.convertToDate(checkingJson.getString("tradeTime")));
		} else {
		    checkingModel.setHappendDate(TripCommonUtil.getLastMonthFirstDayByStr(headJson.getString("billPeriod")));
		}
		
		checkingModel.setOrderType(TTripPropMapping.getOrderTypeEnumByKey(checkingJson.getString("productSubTypeName")));// 订单类型
		checkingModel.setOperationType(TTripPropMapping.getOperationTypeEnumByKey(checkingJson.getString("productType")));// 业务类型
		checkingModel.setProductType(TTripPropMapping.getPayTypeEnumByKey(checkingJson.getString("payType")));// 支付类型
		checkingModel.setOrderNatrue(
				"1".equalsIgnoreCase(checkingJson.getString("travelType")) ? AbstractOrderModel.OrderNatrue.A : AbstractOrderModel.OrderNatrue.B);// 订单性质
		// 订单类别：仅航空、火车票和酒店等为A，其他为B
		checkingModel.setOrderSort(
				"3".equalsIgnoreCase(checkingJson.getString("productType"))
						|| "1".equalsIgnoreCase(checkingJson.getString("productType"))
						|| "6".equalsIgnoreCase(checkingJson.getString("productType"))
						|| "11".equalsIgnoreCase(checkingJson.getString("productType")) ? AbstractCheckingBillDetailModel.OrderSort.A : AbstractCheckingBillDetailModel.OrderSort.B);// 账单性质
		
		checkingModel.setSourceBookedId(checkingJson.getString("orderUserOutStaffNo"));// 预定人ID
		checkingModel.setBookedname(checkingJson.getString("orderUserName"));// 预定人姓名
		
		String travelerNo  = checkingJson.getString("passengerOutStaffNo");
		String travelerName = checkingJson.getString("passengersName");
		// This key is appended to the order numbers. It is the traveller's staff number, or the
		// traveller's name when that number is blank. Meal details replace it below with the
		// booker's staff number.
		String joinNO = StringUtils.isNotBlank(travelerNo) ? travelerNo : travelerName;
		// A missing private amount counts as zero. It becomes the personal fee for plane, hotel,
		// train and vehicle details, and it is subtracted from the order total.
		BigDecimal productRealClearingMoney = checkingJson.getBigDecimal("productRealClearingMoney") == null ?  BigDecimal.ZERO : checkingJson.getBigDecimal("productRealClearingMoney"); // 订单私人金额，需要减去该字段
		// 交通
		if (checkingModel instanceof PlaneCheckingBillDetailModel) {
			((PlaneCheckingBillDetailModel) checkingModel).setSourceTravelerId(travelerNo);// 乘机人编号
			((PlaneCheckingBillDetailModel) checkingModel).setTravelername(travelerName);// 乘机人
			checkingModel.setPersonalFee(productRealClearingMoney);
			
		}
		// 住宿
		if (checkingModel instanceof HotelCheckingBillDetailModel) {
			((HotelCheckingBillDetailModel) checkingModel).setSourcetravelerid(travelerNo);// 住宿人编号
			((HotelCheckingBillDetailModel) checkingModel).setTravelername(travelerName);// 住宿人
			checkingModel.setPersonalFee(productRealClearingMoney);
		}
		// 火车票
		if (checkingModel instanceof TrainCheckingBillDetailModel) {
            ((TrainCheckingBillDetailModel) checkingModel).setPasseger(travelerNo);// 乘客编号
            ((TrainCheckingBillDetailModel) checkingModel).setPassegername(travelerName);// 乘客
			checkingModel.setPersonalFee(productRealClearingMoney);
		}
		// 用车
		if (checkingModel instanceof VehicleCheckingBillDetailModel) {
			((VehicleCheckingBillDetailModel) checkingModel).setPasseger(travelerNo);// 乘客编号
			((VehicleCheckingBillDetailModel) checkingModel).setPassegerName(travelerName);// 乘客
            checkingModel.setPersonalFee(productRealClearingMoney);
		}
		
		// 餐饮
        if (checkingModel instanceof MealCheckingBillDetailModel) {
            joinNO = checkingJson.getString("orderUserOutStaffNo");
        }

		// Order "A1" for staff "E7" becomes "A1-E7", so one order shared by several travellers
		// yields distinct numbers. This runs before the parent defaulting below, so the copied
		// number already carries the suffix.
		checkingModel.setOrderNum(checkingModel.getOrderNum() + splitSign + joinNO);// 订单号
		String parentNumStr = checkingJson.getString("originalOrderId");
		// 父订单号优先取值父订单号，【原订单号】
		if (StringUtils.isNotBlank(parentNumStr)) {
			checkingModel.setParentordernum(parentNumStr + splitSign + joinNO);// 父订单号
		} 
		
		// 改签或者退订的，父订单号默认等于订单号。
		if (checkingModel.getOrderType() == AbstractOrderModel.OrderType.O
				&& StringUtils.isBlank(checkingModel.getParentordernum())) {
			// For type O with no original order, the parent number becomes equal to the suffixed
			// order number.
			checkingModel.setParentordernum(checkingModel.getOrderNum());
		}
		// 如果是飞机行程或者是酒店，单独添加行程类别
		if (checkingModel instanceof PlaneCheckingBillDetailModel
				|| checkingModel instanceof HotelCheckingBillDetailModel) {
			checkingModel.setProductsontype(TTripPropMapping
					.getProductsontypeEnumByKey(checkingJson.getString("productSonTypeName")));// 产品子类别
		}
		checkingModel.setOrderamounttax(checkingJson.getBigDecimal("reBackMoney"));// 退票费
		checkingModel.setServeOughtPayMoney(checkingJson.getBigDecimal("serveOughtPayMoney"));// 常规服务费
		checkingModel.setReceiptMoneyTotal(checkingJson.getBigDecimal("receiptMoneyTotal"));// 出票费（合计）
		checkingModel.setServeReceiptMoney(checkingJson.getBigDecimal("serveReceiptMoney"));// 应收服务费
		checkingModel.setServeActualPayMoney(checkingJson.getBigDecimal("serveActualPayMoney"));// 实收服务费
		// The total is orderMoney minus the private amount; for example, 500 minus 120 gives 380.
		checkingModel.setTotalAmount(checkingJson.getBigDecimal("orderMoney").subtract(productRealClearingMoney));// 订单总额
		checkingModel.setUniqueId(TripDataDealUtils.getValue(checkingJson, "keyId", "", String::new));

		// The settlement subject number serves as the company code and the cost center code serves
		// as the department code.
		queryAndBuildCostOrg(checkingModel, checkingJson.getString("settleSubjectNumber"), checkingJson.getString("costCenterCode"));
	}

	/**
	 * Does nothing when both codes are blank. When ttrip_issyncorg_num is true, orgs are looked up
	 * by number. When it is false, numeric codes are treated as org ids, and codes that are not
	 * numeric are looked up by number.
	 */
	private static void queryAndBuildCostOrg(AbstractCheckingBillDetailModel checkingModel, String costcompanyNo, String costdeptNo) {
		if (StringUtils.isNotBlank(costcompanyNo) || StringUtils.isNotBlank(costdeptNo)) {
			boolean isTtrpReqSyncId = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
			QFilter noFilter = null;
			// Number mode: both codes go into one number filter, even if one of them is blank.
			if (isTtrpReqSyncId) {
				List<String> orgNos = new ArrayList<String>();
				orgNos.add(costcompanyNo);
				orgNos.add(costdeptNo);
				noFilter = new QFilter("number", "in", orgNos);
			} else {
				List<Long> orgIds = new ArrayList<Long>();
				// Id mode with mixed codes: company "1001" and department "D01" give the filter id
				// in [1001] or number in ["D01"].
				if (NumberUtils.isNumber(costcompanyNo)) {
					orgIds.add(Long.parseLong(costcompanyNo));
				}
				if (NumberUtils.isNumber(costdeptNo)) {
					orgIds.add(Long.parseLong(costdeptNo));
				}
				// When neither code is numeric, both are looked up by number.
				if (CollectionUtils.isEmpty(orgIds)) {
					List<String> orgNos = new ArrayList<String>();
					orgNos.add(costcompanyNo);
					orgNos.add(costdeptNo);
					noFilter = new QFilter("number", "in", orgNos);

				} else {
					noFilter = new QFilter("id", "in", orgIds);
					List<String> orgNos = new ArrayList<String>();
					if (!NumberUtils.isNumber(costcompanyNo)) {
						orgNos.add(costcompanyNo);
					}
					if (!NumberUtils.isNumber(costdeptNo)) {
						orgNos.add(costdeptNo);
					}
					if (!orgNos.isEmpty()) {
						noFilter = noFilter.or(new QFilter("number", "in", orgNos));
					}
				}
			}
			QFilter[] qFilters = new QFilter[] { noFilter };
			Map<Object, DynamicObject> costOrgDO = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number", qFilters);

			if (costOrgDO != null && costOrgDO.size() > 0) {
				// Each loaded org is matched back to the code that found it. When several orgs
				// match the same code, the last one visited wins.
				costOrgDO.forEach((key, value) -> {
					// When both codes are numeric, matching follows the mode that built the query:
					// by number in number mode and by id in id mode.
					if (NumberUtils.isNumber(costdeptNo) && NumberUtils.isNumber(costcompanyNo)) {
						if (isTtrpReqSyncId) {
							if (value != null && value.get("number") != null && StringUtils.isNotBlank(costcompanyNo)
									&& value.getString("number").equalsIgnoreCase(costcompanyNo)) {

								checkingModel.setSettlemain(value.getPkValue().toString());

							}
							if (value != null && value.get("number") != null && StringUtils.isNotBlank(costdeptNo)
									&& value.getString("number").equalsIgnoreCase(costdeptNo)) {

								checkingModel.setSettledept(value.getPkValue().toString());
							}
						} else {
							if (value != null && value.getPkValue() != null && StringUtils.isNotBlank(costcompanyNo)
									&& ((Long) value.getPkValue()).compareTo(Long.parseLong(costcompanyNo)) == 0) {

								checkingModel.setSettlemain(value.getPkValue().toString());

							}
							if (value != null && value.getPkValue() != null && StringUtils.isNotBlank(costdeptNo)
									&& ((Long) value.getPkValue()).compareTo(Long.parseLong(costdeptNo)) == 0) {

								checkingModel.setSettledept(value.getPkValue().toString());
							}
						}

					} else {
						// When at least one code is not numeric, an org matches if its number or
						// its id text equals the code, ignoring case. This covers the mixed
						// id-or-number query built above.
						if (value != null && value.get("number") != null && StringUtils.isNotBlank(costcompanyNo)
								&& (value.getString("number").equalsIgnoreCase(costcompanyNo)
										|| value.getPkValue().toString().equalsIgnoreCase(costcompanyNo))) {

							checkingModel.setSettlemain(value.getPkValue().toString());

						}
						if (value != null && value.get("number") != null && StringUtils.isNotBlank(costdeptNo)
								&& (value.getString("number").equalsIgnoreCase(costdeptNo)
										|| value.getPkValue().toString().equalsIgnoreCase(costdeptNo))) {

							checkingModel.setSettledept(value.getPkValue().toString());
						}
					}

				});
			}
		}

	}
}
