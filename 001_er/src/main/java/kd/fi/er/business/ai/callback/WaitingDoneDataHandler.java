/*
 * Answers waiting-done with fixed JSON: status end and an empty message, unlike the append status
 * elsewhere.
 */
package kd.fi.er.business.ai.callback;

import java.util.Map;

/**
 * @Package kd.fi.er.business.ai.callback
 */
public class WaitingDoneDataHandler implements AICallbackMsgHandler{

    @Override
    public String handleMsg(Map<String, Object> data) {

        return "{\"status\":\"end\",\"message\":\"\"}";
    }
}
