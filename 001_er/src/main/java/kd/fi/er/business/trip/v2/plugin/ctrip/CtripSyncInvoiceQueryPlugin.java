/*
 * Supplies the inputs for querying the supplier's invoice data. The billing-method sync setting
 * decides how the bill number is passed. With setting "3" it goes as a one-element sub-batch list
 * from getSubBatchNoList. Otherwise it goes as a single batch number from getBatchNo. getTicket
 * obtains an access ticket by invoking the "C_ticket" field mapping, and on failure it sets status
 * "B" and a message on tripSyncLogParam.
 */
package kd.fi.er.business.trip.v2.plugin.ctrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.CtripSyncInvoiceUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;

/**
 * @Description 携程获取发票数据
 **/
public class CtripSyncInvoiceQueryPlugin {

	private static Log logger = LogFactory.getLog(CtripSyncInvoiceQueryPlugin.class);

	/**
	 * 获取外部系统的单据编号，用于查询，如果有前缀、后缀则去除,不能查询时返回null
	 */
	public String getBatchNo(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
		// Any setting other than "3", including a missing one, takes this path. getSubBatchNoList
		// handles "3", so for a String billnum exactly one of the two methods returns a value.
		// "params" must be present, or the get call throws.
		if (!"3".equals(TripSyncConfigUtil.getTripsyncSettingByKey("Ctrip_Billing_method"))) {
			Map<String, Object> params = (Map<String, Object>)map.get("params");
			Object billNumObj = params.get("billnum");
			if (billNumObj instanceof String) {
				String billNum = (String) billNumObj;
				return CtripSyncInvoiceUtil.dealBillNum(billNum);
			}
		}
		return null;
	}

	/**
	 * 获取外部系统的单据编号(子单域名),用于查询，如果有前缀、后缀则去除,不能查询时返回null
	 */
	public List<String> getSubBatchNoList(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
		if ("3".equals(TripSyncConfigUtil.getTripsyncSettingByKey("Ctrip_Billing_method"))) {
			Map<String, Object> params = (Map<String, Object>)map.get("params");
			Object billNumObj = params.get("billnum");
			if (billNumObj instanceof String) {
				String billNum = (String) billNumObj;
				String noPrefixBillNum = CtripSyncInvoiceUtil.dealBillNum(billNum);
				// The singleton list is immutable and has size one.
				return Collections.singletonList(noPrefixBillNum);
			}
		}
		return null;
	}

	/**
	 * 获取账号信息请求携程官方
	 */
	public String getTicket(Map<String, Object> map, TripSyncLogParam tripSyncLogParam) {
		// The field mapping is checked before any remote call. Without it the status becomes "B"
		// and nothing is invoked.
		DynamicObject fieldmapping = TripCommonUtil.getFieldmap(map, tripSyncLogParam);
		if (null == fieldmapping) {
			logger.info("字段映射未配置。");
			tripSyncLogParam.setStatus("B");
			tripSyncLogParam.setMessage(
					ResManager.loadKDString("字段映射未配置。", "AbstractPushInvoke_01", "fi-er-business"));
			return null;
		}
		// Invokes mapping code "C_ticket" for the supplier with an empty parameter map. The result
		// must be a List of maps, and only its first entry is used.
		Object list = TripCommonUtil.invoke(Supplier.XIECHENG.getValue(), null, null, "C_ticket",
				new HashMap<>());
		if (!(list instanceof List)) {
			logger.info("商旅集成,接口,方案返回数据异常");
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射按编码C_ticket获取异常。","CTripFieldMapping_0",
					"fi-er-business"));
			tripSyncLogParam.setStatus("B");
			return null;
		}
		List<Map<String, Object>> ls = (List<Map<String, Object>>)list;
		Map<String, Object> result = ls.isEmpty() ? null : ls.get(0);
		// A present success value must be a Boolean. A non-Boolean value throws
		// ClassCastException, and an explicit null fails on unboxing.
		if (null != result && (boolean)result.getOrDefault("success", false)) {
			Map<String, Object> re = result;
			Object success = re.get("success"), data = re.get("data");
			if (success instanceof Boolean && null != data) {
				// data is re-serialized and parsed as a JSON array. It must hold at least one
				// object, because getJSONObject(0) is read unchecked.
				JSONArray jsona = JSON.parseArray(JSON.toJSONString(data));
				JSONObject json = jsona.getJSONObject(0);
				if (null != json.getString("Ticket") && !json.getString("Ticket").isEmpty()) {
					return json.getString("Ticket");
				}
				// A missing or empty Ticket returns "" and leaves the log status unchanged. The
				// other failures return null and set status "B".
				logger.info("商旅字段映射按编码C_ticket获取ticket异常");
				return "";
			}
			tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射按编码C_ticket获取异常。","CTripFieldMapping_0",
					"fi-er-business"));
			tripSyncLogParam.setStatus("B");
			return null;
		}
		// Reached when the list is empty or success is false or absent.
		tripSyncLogParam.setMessage(ResManager.loadKDString("商旅字段映射按编码C_ticket获取异常。","CTripFieldMapping_0",
				"fi-er-business"));
			tripSyncLogParam.setStatus("B");
			return null;
	}
}
