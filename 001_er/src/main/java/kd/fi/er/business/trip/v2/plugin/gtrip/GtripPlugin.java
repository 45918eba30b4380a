/*
 * Resolves three values for the Gtrip sync: a regulation id chosen by scene type from a
 * field-mapping call, a checking bill number built from values mapped earlier, and an access
 * token. Failures are written to the TripSyncLogParam as status B with a message, and the method
 * then returns null or an empty string instead of throwing. getCheckingbillnum needs the mappings
 * for business type and company to have already put operationtype and settlemain or company onto
 * the same dynamicObject, so those mappings must run first.
 */
package kd.fi.er.business.trip.v2.plugin.gtrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.v2.plugin.FieldMappingPlugin;
import kd.fi.er.business.trip.v2.plugin.req.ReqBillPlugin;
import kd.fi.er.business.trip.v2.server.gtrip.GtripFieldMappingInvoke;
import kd.fi.er.business.utils.ErEntityTypeUtils;

public class GtripPlugin {

	private static final Log logger = LogFactory.getLog(ReqBillPlugin.class);

	private static class loadClass {
		private static GtripPlugin service = new GtripPlugin();
	}

	public static GtripPlugin getInstance() {
		return loadClass.service;
	}

	/**
	 * 按场景类型获取对应的 regulationId
	 *
	 * @param map
	 * @param tripSyncLogParam
	 * @return
	 */
	public Object getRegulation(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
		DynamicObject bill = (DynamicObject) map.get("bill");
		String regulationId = "";
		if (null == bill){
			logger.info("getRegulation bill为空");
			return null;
		}
		DynamicObject fieldmapping = TripCommonUtil.getFieldmap(map, tripSyncLogParam);
		if (null == fieldmapping){
			logger.info("字段映射未配置。");
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business", new Object[0]));
			return null;
		}

		if(null == map.get("billfield")){
			logger.info("字段映射 billfield 为空。");
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(ResManager.loadKDString("查询条件“billfield”的值为空。", "GtripPlugin_01", "fi-er-business", new Object[0]));
			return null;
		}

		// The applier's number is sent as userId, together with the scene type, to the mapping
		// call.
		DynamicObject dynamicObject = bill.getDynamicObject("applier");
		String number = dynamicObject.getString("number");
		HashMap<String, Object> params = new HashMap<>();
		params.put("userId",number);
		// 判断是同步平台方那边用车申请单 还是 事前申请单
		String name = bill.getDataEntityType().getName();
		String sceneTypeStr = map.get("billfield").toString();
		// 格式：字段映射编号,场景类型
		String[] split = sceneTypeStr.split(",");
		if (split.length < 2) {
			logger.info("字段映射 billfield 格式不正确。");
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage("GtripPlugin getRegulation billfield format error: " + sceneTypeStr);
			return null;
		}
		String fieldMappingNumber = split[0];
		String sceneType = split[1];
		params.put("sceneType",sceneType);

		// 字段映射接口，获取　sceneType - regulationId
		Map<String, Object> mappingMap = GtripFieldMappingInvoke.getRegulation(fieldMappingNumber, params);
		// From here on, a failed or empty response returns an empty string, whereas a missing
		// bill, mapping or billfield returned null.
		if (mappingMap.size()==0 || !((Boolean) mappingMap.getOrDefault("success", false))) {
			logger.info("GtripPlugin getRegulation失败");
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage("GtripPlugin getRegulation fail success=false");
			return regulationId;
		}
		List<JSONObject> fieldMappingData = (List<JSONObject>) mappingMap.getOrDefault("data", new ArrayList<>());
		for (JSONObject result : fieldMappingData) {
			// 将result的data解析出来
			if(result.getBoolean("result") == false){
				return regulationId;
			}
			JSONArray resultData = result.getJSONArray("data");
			if(resultData == null){
				return regulationId;
			}
			for (Object obj : resultData) {
				JSONObject data = (JSONObject) obj;
				// 判断是 用车申请单 还是 事前申请单
				if(ErEntityTypeUtils.isDailyVehicleBill(name)){
					// For vehicle bills the approval scene comes from vehicletype: "2" maps to
					// approveType "1", and any other value, including null, maps to "2". Both
					// scene type and approval scene must match, and the first matching row wins.
					String vehicletype = bill.getString("vehicletype");
					String approveType = "2";
					if("2".equals(vehicletype)) {
						approveType = "1";
					}
					if(sceneType.equals(data.getString("sceneType"))                   // 场景ID
							&& approveType.equals(data.getString("approveType"))){     // 审批场景
						regulationId = data.getString("regulationId");
						return regulationId;
					}
				}else { // 事前申请单没有审批场景，只有场景ID
					if(sceneType.equals(data.getString("sceneType"))){
						regulationId = data.getString("regulationId");
						return regulationId;
					}
				}
			}
		}

		return regulationId;
	}

	/**
	 * 获取账单编号，格式：{年月}-{业务类型}-{公司}
	 *
	 * @param map               map
	 * @param tripSyncLogParam  
	 * @return
	 */
	public String  getCheckingbillnum(Map<String, Object> map, TripSyncLogParam tripSyncLogParam){
		String billno = "";
		if (null == map.get("dynamicObject")){
			return billno;
		}
		DynamicObject dynamicObject = (DynamicObject) map.get("dynamicObject");  //原始单据
		if (null == dynamicObject){
			return billno;
		}
		// getOrDefault gives null only when the key is present with a null value; an absent key
		// falls through to the empty string below.
		if (null == map.getOrDefault("jsonvalue", "")) {
			logger.info("GtripPlugin getCheckingbillnum jsonvalue is null");
			return billno;
		}
		Object time = map.getOrDefault("jsonvalue", "");
		// A blank or absent jsonvalue leaves the calendar at the current time. The month is not
		// zero-padded: March appends 3 to the year and December appends 12, so the prefix is five
		// or six characters long.
		Calendar cal = Calendar.getInstance();
		if(null != time && !time.toString().trim().isEmpty()) {
			cal.setTime(TripCommonUtil.convertToDate(time.toString()));
		}
		time = cal.get(Calendar.YEAR) + "" + (cal.get(Calendar.MONTH) + 1);
		// 1 取费用承担公司，否则取申请人公司
		Integer gtrip_bill_collection = TripSyncConfigUtil.getIntValue("Gtrip_bill_collection", 1);
		String company = "";
		if (dynamicObject.containsProperty("operationtype") && null != dynamicObject.getString("operationtype")) {
			if(1 == gtrip_bill_collection) {
				if (!dynamicObject.containsProperty("settlemain") || null == dynamicObject.getString("settlemain")) {
					tripSyncLogParam.setStatus("B");
					String msg = ResManager.loadKDString("字段映射，费用承担公司为空或者未提前获取，请检查字段映射【费用承担公司】，并保证在【账单编号】前面执行。", "CheckingPlugin_11", "fi-er-business", new Object[0]);
					tripSyncLogParam.setMessage(msg);
					return billno;
				}
				company = dynamicObject.getString("settlemain");
			}else{
				if (!dynamicObject.containsProperty("company") || null == dynamicObject.getString("company")) {
					tripSyncLogParam.setStatus("B");
					String msg = ResManager.loadKDString("字段映射，申请人公司为空或者未提前获取，请检查字段映射【申请人公司】，并保证在【账单编号】前面执行。", "CheckingPlugin_12", "fi-er-business", new Object[0]);
					tripSyncLogParam.setMessage(msg);
					return billno;
				}
				company = dynamicObject.getString("company");
			}
			return time + "-" + dynamicObject.getString("operationtype") + "-" + company;
		}else{
			tripSyncLogParam.setStatus("B");
			String msg = ResManager.loadKDString("字段映射，业务类型为空或者未提前获取，请检查字段映射【业务类型】，并保证在【账单编号】前面执行。", "CheckingPlugin_10", "fi-er-business", new Object[0]);
			tripSyncLogParam.setMessage(msg);
			return billno;
		}
	}

	/**
	 * 获取高德token
	 * @param map
	 * @param tripSyncLogParam
	 * @return
	 */
	public String getToken(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
		// The function key is overwritten in the caller's map so that FieldMappingPlugin resolves
		// the er_biz_info mapping. The token must be a string under a data object; any other shape
		// records the whole response on the log and returns null.
		map.put("function", "er_biz_info");
		JSONObject json = FieldMappingPlugin.getInstance().getFieldMapResult(map, tripSyncLogParam);
		if (null == json || null == json.get("data") || !(json.get("data") instanceof JSONObject) || null == json.getJSONObject("data").getString("token")) {
			tripSyncLogParam.setMessage(String.format(ResManager.loadKDString("%1$s高德获取token异常：%2$s", "GtripPlugin_03", "fi-er-business", new Object[0]),4 , null==json?"":JSON.toJSONString(json)));
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setResponsedata(json);
			return null;
		}
		return json.getJSONObject("data").getString("token");
	}

}
