/*
 * Joins the text parts of a multi-part AI message into one string, then wraps it with the task and
 * flow ids in the same append structure the chat handler builds.
 */
package kd.fi.er.business.ai.callback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * @Description 针对于多MSG处理器
 * @Package kd.fi.er.business.ai.callback
 */
public class MultiMsgDataHandler implements AICallbackMsgHandler {

    /**
     * 处理多类型消息
     * @param data
     * @return 返回前端结构
     */
    @Override
    public String handleMsg(Map<String, Object> data) {

        StringBuilder message = new StringBuilder();

        // The cast assumes msgList holds a fastjson array, so a missing key or a value of another
        // type makes the method throw.
        JSONArray msgList = (JSONArray) data.get("msgList");

        // 获取数组 msgList, 并拼接
        for(Object msg: msgList){
            // Only JSONObject elements whose type is exactly "text" count: [{type:text,value:"Hi
            // "},{type:image},{type:text,value:"there"}] gives "Hi there".
            if(msg instanceof JSONObject){
                JSONObject item = (JSONObject)msg;
                if(item.containsKey("type") && item.getString("type").equals("text")){
                    message.append(item.getString("value"));
                }
            }
        }

        Map<String, Object> response = new HashMap<>(16);
        response.put("status", "append");
        response.put("message", message.toString());

        Map<String, Object> payload = new HashMap<>(16);
        payload.put("taskId",data.get("taskId"));
        payload.put("flowId", data.get("flowId"));
        response.put("payload", payload);

        return JSON.toJSON(response).toString();
    }
}
