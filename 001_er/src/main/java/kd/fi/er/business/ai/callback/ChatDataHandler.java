/*
 * Reformats a chat event into a JSON string that tells the front end to append the event's
 * message, with the event's task and flow ids carried in a nested payload object.
 */
package kd.fi.er.business.ai.callback;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 聊天返回处理器
 * @Package kd.fi.er.business.ai.callback
 */
public class ChatDataHandler implements AICallbackMsgHandler {

    /**
     * 格式化返回结构
     * @param data
     * @return
     */
    @Override
    public String handleMsg(Map<String, Object> data){

        Map<String, Object> message = new HashMap<>(16);
        message.put("status", "append");
        message.put("message", data.get("message"));

        Map<String, Object> payload = new HashMap<>(16);
        payload.put("taskId",data.get("taskId"));
        payload.put("flowId", data.get("flowId"));
        message.put("payload", payload);

        // The result has the shape
        // {"status":"append","message":...,"payload":{"taskId":...,"flowId":...}}.
        return JSON.toJSON(message).toString();
    }
}
