/*
 * Forwards a status and message from the assistant flow to the expense assistant. It reads the
 * identify type cached for the session and passes all three values, with an empty JSON object, to
 * ErAIUtils.
 */
package kd.fi.er.business.ai.cosmic.action;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.cache.AppCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErAIUtils;

/**
 * 费用报销发送动态消息
 */
public class CosmicReimburseSendMsgAction implements IGPTAction {
    private final static Log logger = LogFactory.getLog(CosmicReimburseSendMsgAction.class);


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String,String> returnParams = new HashMap<>(4);
        String status = params.get("status");
        String message = params.get("message");
        String sessionId = params.get("sessionId");
        // An "end" status always sends an empty message, whatever text was supplied.
        if("end".equals(status)){
            message = "";
        }
        // The identify type is read from the "er" app cache under "ErAI" plus the session id; if
        // nothing is cached the value is null and is passed on as is.
        String identifytype = AppCache.get("er").get("ErAI"+sessionId,String.class);
        ErAIUtils.sendMsgToErAssistant(identifytype,status,message,new JSONObject());
        return returnParams;
    }
}
