/*
 * Builds travel-application requests for the CHAILVYIHAO supplier and sends them. When pk is set,
 * convert always builds a full push payload. Otherwise syncStatus decides: "1" goes to
 * convertPushBill, "2" to "4" go to convertStatusChange, and any other value yields null.
 * batPushProcess then serializes the JSONObject, picks the endpoint by the same syncStatus, posts
 * it with retry and records the request and response in tripSyncLogParam. It maps the reply to a
 * back code of "200", "300" or null. Both builders put an access token, a 17-digit timestamp
 * requestid and version 0.0.1 on the body.
 */
package kd.fi.er.business.trip.supplier.travelno1.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpRetryServiceHelper;
import kd.fi.er.business.trip.model.JourneyModel;
import kd.fi.er.business.trip.model.ReimburseLevelContext;
import kd.fi.er.business.trip.model.TripReqbillModel;
import kd.fi.er.business.trip.service.function.AbstractTripReqBillInvoke;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.travelno1.systemexternal.TravelNoOneSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang.StringUtils;


/**
 * 差旅壹号集成,推送差旅申请单
 *
 */
public class TTripReqbillInvoke extends AbstractTripReqBillInvoke<JSONObject> {
	
	@SdkDeprecated
	public TTripReqbillInvoke(Object pk) {
		super(pk);
	}
	@SdkDeprecated
	public TTripReqbillInvoke() {
		super();
	}
	
	@Override
	protected String supplier() {
		return Supplier.CHAILVYIHAO.name();
	}
	
	private final static Log logger = LogFactory.getLog(TTripReqbillInvoke.class);

	@Override
	@SdkDeprecated
	protected JSONObject convert(Object value) {
		
		/*
		 * syncStatus 字段: 
		 * 1-推送单据、2-关闭单据、3-启用单据、4-撤销单据
		 */
		
		if (pk != null) {
			// When a primary key is present the bill is pushed in full, whatever syncStatus holds.
			logger.info("商旅集成,差旅壹号出差申请单,单据billid为:" + pk);
			return convertPushBill(value);
		}
		
		String syncStatus = (String) getParams().get("syncStatus");
		logger.info("商旅集成,差旅壹号出差申请单,同步的状态有:1_推送单据,2_关闭单据,3_启用单据,4_撤销单据,当前状态为:" + syncStatus);
		switch (syncStatus) {
		case "1":
			return convertPushBill(value);
		case "2":
		case "3":
		case "4":
			return convertStatusChange(value, syncStatus);
		default:
			break;
		}
		
		return null;
		
	}

	@SdkDeprecated
	protected JSONObject convertPushBill(Object info) {
		TripReqbillModel reqbill = (TripReqbillModel) info;
		logger.info("商旅集成,差旅壹号出差申请单,推送转换:" + reqbill.getBillNo());
		String routetype = reqbill.getRoutetype();
		List<JourneyModel> journeyModelList = reqbill.getJourneyModelList();
		
		JSONObject bodyDataJson = new JSONObject();
		JSONArray dataArray = new JSONArray();
		JSONArray applyList = new JSONArray();
		JSONArray voyageList = new JSONArray();
		JSONArray staffList = new JSONArray();
		JSONObject dataObject = new JSONObject();
		JSONObject applyObject = new JSONObject();
		JSONObject handoverStaff = new JSONObject();
		JSONObject submitStaff = new JSONObject();

		// “推送单据” 时,顺便推送过境城市
		Boolean ispasswaypush = TripSyncConfigUtil.getBoolean("ctrip_PassWay_Push");

		// Travelers from all journeys are merged by employee number, so a person on several
		// journeys appears once in staffList. putIfAbsent keeps the first user id seen for a
		// number, while travelerMap keeps the last name put for it.
		Map<String, Long> userNumberAndUserIdMap = new HashMap<>(16);
		Map<String,String> travelerMap = new HashMap<>();
		for (int i = 0; i < journeyModelList.size(); i++) {
			JSONObject voyageObject = new JSONObject();
			JourneyModel journeyModel = journeyModelList.get(i);
			String fromCity = journeyModel.getFromCity();
			String toCity = journeyModel.getToCity();

			// With pass-way push on and intermediate stops present, toCity becomes the stops, then
			// the journey's destination, then the origin. For example, stops A and B on a journey
			// from X to Y give "A,B,Y,X".
			if (ispasswaypush && null != journeyModel.getMulwaytos() && journeyModel.getMulwaytos().size() > 0) {
				StringBuffer city = new StringBuffer();
				journeyModel.getMulwaytos().forEach(v -> {
					city.append(v.getToCity());
					city.append(",");
				});
				toCity = city + toCity + "," + fromCity;
			}

			String startDate = TripCommonUtil.date2TimeStamp(journeyModel.getStartDate(), "yyyy-MM-dd");
			String endDate = TripCommonUtil.date2TimeStamp(journeyModel.getEndDate(), "yyyy-MM-dd");
			String trafficTool = journeyModel.getTrafficTool();
			// A null traffic tool is passed as an empty string, so both helpers reach their
			// default case and give type "0" with the airplane label.
			String travelType = getTravelType(trafficTool == null ? "" : trafficTool);
			String travelTypeName = getTravelTypeName(trafficTool == null ? "" : trafficTool);

			voyageObject.put("beginDate", startDate);
			voyageObject.put("endDate", endDate);
			voyageObject.put("fromCity", fromCity);
			if (StringUtils.isBlank(toCity)) {
				voyageObject.put("toCity", toCity);
			}else {
				// Repeated cities are dropped through a Set, so the joined order is not kept. For
				// example, "A,Y,A,X" becomes three distinct cities in hash order.
				Set<String> toCitySet = Arrays.stream(toCity.split(",")).collect(Collectors.toSet());
				voyageObject.put("toCity", StringUtils.join(toCitySet, ","));
			}
			// travelNo is the 1-based position of the journey in the list.
			voyageObject.put("travelNo", i+1);
			voyageObject.put("travelType", travelType);
			voyageObject.put("travelTypeName", travelTypeName);
			// routetype must be a numeric string. It is parsed again below, where 0 selects the
			// one-way label and any other number selects round trip.
			voyageObject.put("voyageType", Integer.valueOf(routetype));
			// 0表示单程，其余表示往返
			voyageObject.put("voyageTypeName", (Integer.parseInt(routetype) == 0 ?  
					ResManager.loadKDString("单程", "TTripReqbillInvoke_2", "fi-er-business", new Object[]{}) :
					ResManager.loadKDString("往返", "TTripReqbillInvoke_0", "fi-er-business", new Object[]{})
				));

			if (ispasswaypush) {
				// 是否过境城市 
				voyageObject.put("wayCity", "force");
			}

			voyageList.add(voyageObject);

			/* 将people中的staffName、empID取出,封装为staffList
			 * staffName在people中的字段为name
			 * empID在people中的字段为number 
			 */    

			Set<DynamicObject> travelers = journeyModel.getTravelers();
			// Only the traveler fields name and number are read, plus the object's primary key.
			travelers.stream().forEach(traveler -> {
				String name = traveler.getString("name");
				String number = traveler.getString("number");
				travelerMap.put(number, name);
				userNumberAndUserIdMap.putIfAbsent(number, ErCommonUtils.getPk(traveler));
			});


		}

		// The config value is read with 0 and the list 0, 1 as arguments. Only the value 1 turns
		// on the rank fields below.
		int reqPersonnelRankParamValue = TripSyncConfigUtil.getIntValue("ttrip_req_personnel_rank", 0, Arrays.asList(0, 1));
		ReimburseLevelContext reimburseLevelContext = buildReimburseLevelContext(reqbill);
		Map<Long, String> userAndReimburseLevelNameMap = reimburseLevelContext.getUserAndReimburseLevelNameMap();

		for (Map.Entry<String, String> entry : travelerMap.entrySet()) {
			JSONObject staffObject = new JSONObject();
			staffObject.put("staffName", entry.getValue());
			staffObject.put("empID", entry.getKey());

			// 参数为1时,传出行人员费用标准
			if (reqPersonnelRankParamValue == 1 && userNumberAndUserIdMap.containsKey(entry.getKey())) {
				Long userId = userNumberAndUserIdMap.get(entry.getKey());
				String positionName;
				// Rank, department name and department id are added only when the user's
				// reimburse-level name is non-empty. Otherwise the staff entry carries just
				// staffName and empID.
				if (userAndReimburseLevelNameMap.containsKey(userId)
						&& StringUtils.isNotEmpty(positionName = userAndReimburseLevelNameMap.get(userId))) {
					staffObject.put("positionName", positionName);
					staffObject.put("department", reqbill.getDept());
					staffObject.put("departmentNO", reqbill.getDeptId());
				}
			}

			staffList.add(staffObject);
		}

		applyObject.put("staffList", staffList);
		applyObject.put("voyageList", voyageList);
		applyList.add(applyObject);

		// 审批人 handoverStaff对象
		handoverStaff.put("staffName", reqbill.getAduitEmpName());
		handoverStaff.put("empID", reqbill.getAduitEmpNum());

		// 申请人 submitStaff对象
		submitStaff.put("staffName", reqbill.getCreatEmpName());
		submitStaff.put("empID", reqbill.getCreatEmpNum());

		// dataObject
		dataObject.put("applyId", reqbill.getBillNo());
		dataObject.put("applyList", applyList);
		dataObject.put("applyPassState", 0);
		dataObject.put("applyPurpose",
				ResManager.loadKDString("出差", "TTripReqbillInvoke_7", "fi-er-business", new Object[] {}));
		dataObject.put("applyReason", reqbill.getDesc());
		dataObject.put("applyState", 1);
		// The settlement company and cost centre fields are added only when supplier service info
		// exists. Otherwise dataObject is left without them.
		setReqBillSettleOrg(reqbill, dataObject);

		dataObject.put("costCenterType", 1);
		dataObject.put("handoverStaff", handoverStaff);
		dataObject.put("submitStaff", submitStaff);

		// dataArray
		dataArray.add(dataObject);

		// bodyDataJson
		bodyDataJson.put("access_token", TravelNoOneSync.getLoginToken());
		bodyDataJson.put("data", dataArray);
		
		// 生成17位长度的流水号
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String datestr = dataFormat.format(new Date());
		bodyDataJson.put("requestid", datestr);
		
		bodyDataJson.put("version", "0.0.1");

		return bodyDataJson;
	}

	/**
	 * A blank or "0" syncreqbillsettleorg picks the cost-bearing company and department, and any
	 * other value picks the bill's own. The ttrip_issyncorg_num switch decides whether codes or
	 * ids fill settlementEntityCode and costCenterNo. Names fill settlementEntityName and
	 * costCenterName in either branch.
	 */
	private void setReqBillSettleOrg(TripReqbillModel reqbill, JSONObject dataObject) {
		Map<String, String> tripInfoDynamic = TripCommonUtil.getTripServiceInfo(Supplier.CHAILVYIHAO.name());
		if (tripInfoDynamic != null && tripInfoDynamic.size() > 0) {
			String param = tripInfoDynamic.get("syncreqbillsettleorg");
			// 为空、不勾选，传成本承担公司、成本承担部门
			boolean useCostOrg = (param == null || StringUtils.isBlank(param)) || "0".equalsIgnoreCase(param);
			String companyName;
			String deptName;
			boolean isTtrpReqSyncId = TripSyncConfigUtil.getBoolean("ttrip_issyncorg_num");
			if (isTtrpReqSyncId) {
				String companyNum;
				String deptNum;
				if (useCostOrg) {
					companyName = reqbill.getCostCompany();
					companyNum = reqbill.getCostCompanyNum();
					deptName = reqbill.getCostdept();
					deptNum = reqbill.getCostdeptNum();
				} else {
					companyName = reqbill.getCompany();
					companyNum = reqbill.getCompanyNum();
					deptName = reqbill.getDept();
					deptNum = reqbill.getDeptNum();
				}
				dataObject.put("settlementEntityCode", companyNum);
				// 传部门编码
				dataObject.put("costCenterNo", deptNum);
			} else {
				Long companyId;
				Long deptId;
				if (useCostOrg) {
					companyName = reqbill.getCostCompany();
					companyId = reqbill.getCostCompanyId();
					deptName = reqbill.getCostdept();
					deptId = reqbill.getCostdeptId();
				} else {
					companyName = reqbill.getCompany();
					companyId = reqbill.getCompanyId();
					deptName = reqbill.getDept();
					deptId = reqbill.getDeptId();
				}

				dataObject.put("settlementEntityCode", companyId);
				// 传部门id
				dataObject.put("costCenterNo", deptId);
			}
			dataObject.put("settlementEntityName", companyName);
			dataObject.put("costCenterName", deptName);
		}
	}

	/**
	 * Builds the smaller body for close, enable and cancel. It carries the bill number as
	 * thirdApplyID and the creation time to the minute, plus fields that depend on the status.
	 * Here data is a single object, not the one-element array used by the push body.
	 */
	private JSONObject convertStatusChange(Object info, String syncStatus) {
		TripReqbillModel reqbill = (TripReqbillModel) info;
		logger.info("商旅集成,差旅壹号出差申请单,变更同步状态,申请单编号:" + reqbill.getBillNo());
		
		JSONObject dataObject = new JSONObject();
		dataObject.put("thirdApplyID", reqbill.getBillNo());
		String createDate = TripCommonUtil.date2TimeStamp(reqbill.getCreatetime(), "yyyy-MM-dd HH:mm");
		dataObject.put("applicationTime", createDate);
		
		switch (syncStatus) {
		case "2":   // 关闭单据, 作为审批驳回改单处理
		case "3":   // 启用单据
			// 类型为申请单
			dataObject.put("applicationType", 1);
			// 处理类型:2-驳回 3-启用
			dataObject.put("dealType", syncStatus);
			break;
		case "4":
			// 撤销单据
			dataObject.put("checkAllOrder", false);
			// 是否需要免审. 1免审，0不免审
			dataObject.put("checkOrderType", "0");
			dataObject.put("queryType", 3);
			break;
		default:
			break;
		}

		JSONObject bodyDataJson = new JSONObject();
		bodyDataJson.put("access_token", TravelNoOneSync.getLoginToken());
		bodyDataJson.put("data", dataObject);
		
		// 生成17位长度的流水号
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String  datestr =  dataFormat.format(new Date());
        bodyDataJson.put("requestid", datestr);
		
		bodyDataJson.put("version", "0.0.1");

		return bodyDataJson;
	}

	
	@Override
	protected String batPushProcess(Object value) {

		// A null payload, as convert returns for an unknown syncStatus, ends here without any HTTP
		// call.
		if (value == null) {
			return null;
		}

		JSONObject t = (JSONObject) value;
		// DisableCircularReferenceDetect makes fastjson write repeated objects in full instead of
		// as $ref references.
		String jsonStr = JSON.toJSONString(t, SerializerFeature.DisableCircularReferenceDetect);
		String url="";
		String syncStatus = (String) this.getParams().get("syncStatus");
		switch (syncStatus) {
		case "1":
			url = TripCommonUtil.getTravelNoOneApiUrl("addapproval");
			break;
		case "2":
		case "3":
			// 通知变更接口
			url = TripCommonUtil.getTravelNoOneApiUrl("updateApprovalStatus");
			break;
		case "4":
			url = TripCommonUtil.getTravelNoOneApiUrl("cancelApproval");
			break;
		default:
			break;
		}

		tripSyncLogParam.setRequestdata(value);
		tripSyncLogParam.setRequesturl(url);
		// The logged request is the JSONObject itself, while the post sends its serialized text.
		String result = HttpRetryServiceHelper.PostData(url, jsonStr);
		tripSyncLogParam.setResponsedata(result);

		// fastjson returns null for empty response text, which leads to a null back code.
		JSONObject jsonObject = JSONObject.parseObject(result);

		if (jsonObject != null) {
			// For cancel, errcode "0" gives "200". Errcode "1" gives "200" when relateOrderList is
			// absent and "300" when it is present. Any other errcode yields null.
			if ("4".equals(syncStatus)) {
				// 同步状态为撤销时，根据返回errcode/relateOrderList来判定backCode
				String backCode = null;
				JSONArray relateOrderList = jsonObject.getJSONArray("relateOrderList");
				String errcode = jsonObject.getString("errcode");

				if ("0".equals(errcode)) {
					backCode = "200";
				} else if ("1".equals(errcode)) {
					if (relateOrderList == null) {
						backCode = "200";
					} else {
						backCode = "300";
					}
				}
				return backCode;
			}
			
			// The other statuses succeed only when successful is true. A false or missing flag
			// yields null.
			Boolean isSucess = jsonObject.getBoolean("successful");
			if (Boolean.TRUE.equals(isSucess)) {
				return "200";
			}
		}

		return null;
	}


	/**
	 *
	 * 根据商旅的交通工具来设置壹号的交通工具
	 * 交通类型 1,飞机 2,火车  3,汽车 4,轮船 5,其他
	 */
	private String getTravelType(String trafficTool) {
		// Codes 1 to 3 map one lower (1→"0", 2→"1", 3→"2"), and 4 and 5 both map to "3". Any other
		// value keeps the default "0".
		String travelType = "0";
		switch (trafficTool) {
		case "1":
			travelType = "0";
			break;
		case "2":
			travelType = "1";
			break;
		case "3":
			travelType = "2";
			break;
		case "4":
		case "5":
			travelType = "3";
			break;
		default:
			break;
		}
		return travelType;
	}

	private String getTravelTypeName(String trafficTool) {
		// The default and case 1 both load the airplane label, so unknown codes get the same name
		// as code 1, matching getTravelType's default "0". Codes 4 and 5 share the "other" label.
		String travelTypeName = ResManager.loadKDString("飞机", "TTripReqbillInvoke_3", "fi-er-business", new Object[] {});
		switch (trafficTool) {
		case "1":
			travelTypeName = ResManager.loadKDString("飞机", "TTripReqbillInvoke_3", "fi-er-business", new Object[] {});
			break;
		case "2":
			travelTypeName = ResManager.loadKDString("火车", "TTripReqbillInvoke_4", "fi-er-business", new Object[] {});
			break;
		case "3":
			travelTypeName = ResManager.loadKDString("汽车", "TTripReqbillInvoke_5", "fi-er-business", new Object[] {});
			break;
		case "4":
		case "5":
			travelTypeName = ResManager.loadKDString("其他", "TTripReqbillInvoke_6", "fi-er-business", new Object[] {});
			break;
		default:
			break;
		}
		return travelTypeName;
	}

}
