/*
 * Sends the leading questions from the parameters to the expense assistant session as a "tipsCard"
 * message. The assistant's identify type is read from the "er" app cache under "ErAI" plus the
 * session id. Questions are sent only when that value and the "questions" text are both non-blank.
 * The identify type is returned in every case except null params, which return an "info" message
 * instead.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.cache.AppCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErAIUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 宇宙助手-引导问题回写
 */
public class LeadingQuestionAction implements IGPTAction {

	private static final Log logger = LogFactory.getLog(LeadingQuestionAction.class);

	@Override
	public Map<String, String> invokeAction(String action, Map<String, String> params) {
		Map<String, String> returnParams = new HashMap<>(16);
		if (params == null) {
			logger.error("Parameters are null for invokeAction.");
			returnParams.put("info", "params is null");
			return returnParams;
		}
		String sessionid = params.get("gaiSessionid");
		// The cache key is built by concatenation; session id "s1" gives "ErAIs1", and a null
		// session id gives "ErAInull".
		String identifytype = AppCache.get("er").get("ErAI" + sessionid, String.class);
		if (StringUtils.isNotBlank(identifytype)) {
            String questionsParam = params.get("questions");
            if (StringUtils.isNotBlank(questionsParam)) {
                // StringUtils.split drops empty tokens, so "a;;b" gives two questions and ";;"
                // gives none, which the length check then catches.
                String[] questions = StringUtils.split(questionsParam, ";"); // Note: Split by ";" not ","
                if (questions.length > 0) {
                    // Send leading questions
                    JSONObject payLoad = new JSONObject();
                    JSONArray message = new JSONArray();
                    for (String question : questions) {
                        message.add(question); // Add each question as a JSONArray entry
                    }
					logger.info("message:"+ message.toJSONString());
                    ErAIUtils.sendMsgToErAssistant(identifytype, "tipsCard", message, payLoad);
                }
            }
        }
		logger.info("identifytype:{},sessionid:{} ", identifytype, sessionid);
		// The value is stored even when null, so the caller can tell that no session was found.
		returnParams.put("identifytype", identifytype);
		return returnParams;
	}
}
