/*
 * Turns an error event into a JSON append instruction whose message is the event's desc text;
 * unlike the chat reply it carries no taskId/flowId payload.
 */
package kd.fi.er.business.ai.callback;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * @Package kd.fi.er.business.ai.callback
 */
public class ErrorDataHandler implements AICallbackMsgHandler{

    @Override
    public String handleMsg(Map<String, Object> data) {

        Map<String, Object> message = new HashMap<>(16);
        message.put("status", "append");
        message.put("message", data.get("desc"));
        return JSON.toJSON(message).toString();
    }
}
