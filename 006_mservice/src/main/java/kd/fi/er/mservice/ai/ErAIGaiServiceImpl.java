/*
 * Handles a JSON callback from an AI assistant by passing the first action's data to a handler
 * chosen by the action type. It then pushes the handler's reply to a channel identified by a value
 * cached for the chat session. When the action config has askUser set, an end frame follows the
 * reply. Any exception is logged and not rethrown.
 */
package kd.fi.er.mservice.ai;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.fi.er.business.ai.callback.AICallbackMsgHandler;
import kd.fi.er.business.ai.callback.AICallbackMsgHandlerFactory;

import org.apache.commons.lang.StringUtils;

public class ErAIGaiServiceImpl implements ErAIGaiService {
    private static final Log log = LogFactory.getLog(ErAIGaiServiceImpl.class);
    private  static final String APP_NUM = "er";
    @Override
    public void callBack(String paramJson) {
        try {
            JSONObject jsonObject = JSONObject.parseObject(paramJson);
            log.info("ai assistant callback:"+jsonObject.toJSONString());
            Map<String,Object> params = jsonObject.getInnerMap();
            String sessionId = (String) params.get("chatSessionId");
            JSONArray actionList = (JSONArray) params.get("actionList");
            // Only the first entry of actionList is processed; a missing or empty list throws here
            // and ends in the catch block.
            JSONObject actionJsonObject = (JSONObject) actionList.get(0);
            Map<String,Object> action = actionJsonObject.getInnerMap();
            String type = (String) action.get("type");
            Map<String, Object> data = (Map<String, Object>) action.get("data");
            AICallbackMsgHandler handler = AICallbackMsgHandlerFactory.getHandler(type);
            String msg = handler.handleMsg(data);
            // An empty reply means there is nothing to push, so no cache lookup or send happens.
            if(StringUtils.isEmpty(msg)){
                return;
            }
            JSONObject config = (JSONObject) data.get("config");
            boolean askUser = false;
            boolean reimburseAskUserNomessage = false;
            if(config != null && config.containsKey("askUser") && config.getBoolean("askUser")){
                askUser = true;
                // With askUser on, the reply must parse as JSON; a message equal to the marker
                // suppresses the reply itself but still lets the end frame go out.
                JSONObject mes = JSONObject.parseObject(msg);
                if("<reimburseaskusernomessage>".equals(mes.getString("message"))){
                    reimburseAskUserNomessage = true;
                }
            }
            // The identifier cached under "ErAI" plus the session id names both the lock and the
            // target channel used by sendMsg.
            String identifyType = AppCache.get(APP_NUM).get("ErAI"+sessionId,String.class);
            if(!reimburseAskUserNomessage){
                sendMsg(identifyType, msg);
            }
            if(askUser){
                String end = "{\"status\":\"end\",\"message\":\"\"}";
                sendMsg(identifyType, end);
            }
        }catch (Exception e){
            log.error(e);
        }
    }
    private void sendMsg(String identifyType, String msg) {
        // The lock on identifyType keeps sends to one channel from interleaving; if it is not
        // acquired within 5000 ms the message is not sent, and try-with-resources releases the
        // lock.
        try(DLock dLock = DLock.create(identifyType);) {
            if (dLock.tryLock(5000)) {
                MsgSendFactory.getSender().send(identifyType, msg);
            }
        }
    }
}
