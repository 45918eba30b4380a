/*
 * Checks whether the model's output is a complete JSON object, and reports the result as
 * "checkSuccess". Blank or unparsable output returns only checkSuccess "false". Otherwise the
 * object is flattened by JsonHelper.convertJsonToMap into one map, with an empty key prefix. The
 * check fails if any flattened value is null, blank or the text "null". The cleaned output is then
 * returned as billInfo, together with isJSON.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.JsonHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 宇宙助手-将输出的字符串转换为map，并且校验数据的有效性
 */
public class CosmicVerifyPromptOutput implements IGPTAction {

	private static final Log logger = LogFactory.getLog(CosmicVerifyPromptOutput.class);

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		Map<String, String> returnParams = new HashMap<>(16);
		logger.info("CosmicVerifyPromptOutput.params{}", SerializationUtils.toJsonString(params));
		String promptOutput = params.getOrDefault("prompt_output", "");
		if (StringUtils.isBlank(promptOutput)) {
			returnParams.put("checkSuccess", "false");
			logger.info("CosmicVerifyPromptOutput str is null");
			return returnParams;// Empty string is not a valid JSON
		}
		HashMap<String, Object> map = new HashMap<>();
		promptOutput = ErAIUtils.cleanPromptOutput(promptOutput);
		// The only path to the final return runs through a successful parse, so isJSON is always
		// "true" when it is returned.
		boolean isJSON = false;

		JSONObject billInfo;
		try {
			 billInfo = JSONObject.parseObject(promptOutput);
			isJSON = true;
		} catch (Exception e) {
			returnParams.put("checkSuccess", "false");
			logger.info("CosmicVerifyPromptOutput parseObject error", e);
			//解析错误，大模型出的东西不对
			return returnParams;
		}
		JsonHelper.convertJsonToMap(billInfo, "", map);

		// For example, {"amount":"null"} fails the check, while a blank value nested inside an
		// object fails only if the flattening writes it into the map.
		boolean hasNullValues = map.values().stream()
				.anyMatch(v -> v == null || StringUtils.isBlank(v.toString()) || "null".equals(v.toString()));
		if (hasNullValues) {
			returnParams.put("checkSuccess", "false");
		} else {
			returnParams.put("checkSuccess", "true");
		}
		returnParams.put("billInfo", promptOutput);
		returnParams.put("isJSON", String.valueOf(isJSON));
		return returnParams;
	}
}
