/*
 * Turns the model's JSON output into a submitted reimbursement bill, or into an error or
 * association result for the assistant. The cleaned output either carries a "tip", which is passed
 * back as the error, or a "billJson" whose expense entries go to getExpenseItem first. A non-empty
 * match result stops the flow with success "0". Otherwise the mobile form model for billId is
 * loaded, setBillFieldValue writes the parsed fields into it, and the "submit" operation runs. The
 * "billInfo", "errorMsg" and "success" keys are set on every return path.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.er.business.utils.ErAIUtils;

import org.apache.commons.lang3.StringUtils;

public class CosmicSupplementReimburseInfoAction extends AbsCosmicDailyReimburseAction {

	@Override
	public Map<String, String> invokeAction(String actionName, Map<String, String> paramMap) {

		// 创建返回参数
		Map<String, String> returnParams = new HashMap<>(4);
		// 获取模型返回值 这里的promptOutput是一个动态变量
		String promptOutput = paramMap.get("promptOutput");
		String billId = paramMap.get("billId");
		String entityId = paramMap.get("entityId");
		promptOutput = ErAIUtils.cleanPromptOutput(promptOutput);
		// 解析JSON
		JSONObject jsonObject = JSONObject.parseObject(promptOutput);
		// 验证是不是报错的测试，如果报错，直接返回
		if (jsonObject.containsKey("tip")) {
			returnParams.put("errorMsg", jsonObject.getString("tip"));
			returnParams.put("success", "0");
			// Nothing has written billInfo yet at this point, so this always stores an empty
			// string.
			returnParams.put("billInfo", returnParams.getOrDefault("billInfo", ""));
			return returnParams;
		}
		JSONObject billParam = jsonObject.getJSONObject("billJson");
		JSONArray jsonArray = billParam.getJSONArray("expenseentryentity");
		// 判断日期是否在范围内并且费用项目是否能匹配上
		JSONObject expenseResult = getExpenseItem(jsonArray);
		// 验证结果是否弹出关联，是的话记录关联参数
		String matchResult = expenseResult.getJSONObject("matchResult") == null ? "" : expenseResult.getJSONObject("matchResult").toJSONString();
		// expenseResult is always returned, as an empty string when getExpenseItem produced no
		// matchResult object.
		returnParams.put("expenseResult", matchResult);
		// 弹出关联以后不能保存单据
		if (StringUtils.isNotEmpty(matchResult)) {
			returnParams.put("success", "0");
		} else {
			// 拿到界面
			IFormView view = ErAIUtils.getView(entityId + "_mob");
			// 拿到模型
			IDataModel model = ErAIUtils.getModel(view, Long.parseLong(billId));
			// 判断一下模型当中是否存在发票分录行
			boolean isInvoice = model.getEntryRowCount("invoiceentry") > 0;
			// 待补录，查找模型当中的值赋值到表单
			setBillFieldValue(isInvoice, model, billParam);
			Map<String, Object> resultMap = ErAIUtils.executeOperate(entityId, model.getDataEntity(true), "submit", true, OperateOption.create());
			// The null check keeps a missing "success" key from being unboxed here.
			if (resultMap.get("success") != null && (Boolean) resultMap.get("success")) {
				// 如果保存成功，获取关键字段
				JSONObject bill = ErAIUtils.buildReimburseBillInfo(entityId, Long.valueOf((String)resultMap.get("billId")));
				returnParams.put("billInfo", bill.toJSONString());
			}
			// 设置成功的参数
			returnParams.put("errorMsg", (String) resultMap.get("errorMsg"));
			returnParams.put("success", (Boolean) resultMap.get("success") ? "1" : "0");
		}
		// 返回值
		returnParams.put("billInfo", returnParams.getOrDefault("billInfo", ""));
		returnParams.put("errorMsg", returnParams.getOrDefault("errorMsg", ""));
		return returnParams;
	}


}
