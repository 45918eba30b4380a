/*
 * Answers a stream-done event with an empty string rather than null, ignoring the event's data.
 */
package kd.fi.er.business.ai.callback;

import java.util.Map;

/**
 * @Package kd.fi.er.business.ai.callback
 */
public class StreamDoneDataHandler implements AICallbackMsgHandler{

    @Override
    public String handleMsg(Map<String, Object> data) {
        return "";
    }
}
