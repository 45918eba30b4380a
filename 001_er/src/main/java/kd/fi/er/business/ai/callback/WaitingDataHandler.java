/*
 * Answers a waiting event with an empty string, ignoring the event's data.
 */
package kd.fi.er.business.ai.callback;

import java.util.Map;

/**
 * @Package kd.fi.er.business.ai.callback
 */
public class WaitingDataHandler implements AICallbackMsgHandler{

    @Override
    public String handleMsg(Map<String, Object> data) {
        return "";
    }
}
