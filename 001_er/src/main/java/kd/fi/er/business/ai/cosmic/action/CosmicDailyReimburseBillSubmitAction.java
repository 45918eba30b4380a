/*
 * Submits an existing reimbursement bill through ErAIUtils.executeOperate and reports the outcome
 * as strings. A refreshed bill summary is added only when the operation reports success, and the
 * error message and bill id are passed through under the keys errorMsg and bilId.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErAIUtils;

/**
 * 日常费用报销单提交
 */
public class CosmicDailyReimburseBillSubmitAction implements IGPTAction {

	private static final Log logger = LogFactory.getLog(CosmicDailyReimburseBillSubmitAction.class);

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> paramMap) {
		String billId = paramMap.get("billId");
		String entityId = paramMap.get("entityId");
		// billId must be a numeric string, because Long.valueOf parses it.
		Map<String, Object> resultMap = ErAIUtils.executeOperate(entityId, Long.valueOf(billId), "submit",true,OperateOption.create());
		Map<String, String> returnMap = new HashMap<>(4);
		// The bill summary is built only when the operation reports success as TRUE, using the
		// bill id it returned.
		if (resultMap.get("success") != null && (Boolean) resultMap.get("success")) {
			JSONObject bill = ErAIUtils.buildReimburseBillInfo(entityId, Long.valueOf((String) resultMap.get("billId")));
			returnMap.put("billInfo", bill.toJSONString());
		}
		returnMap.put("errorMsg", (String) resultMap.get("errorMsg"));
		returnMap.put("bilId", (String) resultMap.get("billId"));
		returnMap.put("success", (Boolean) resultMap.get("success") ? "true" : "false");

		return returnMap;
	}
}
