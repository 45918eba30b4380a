/*
 * Fallback for unrecognised event types; it returns null, so callers receive no message string at
 * all.
 */
package kd.fi.er.business.ai.callback;

import java.util.Map;

/**
 * @Package kd.fi.er.business.ai.callback
 */
public class ReturnBlankDataHandler implements AICallbackMsgHandler{

    @Override
    public String handleMsg(Map<String, Object> data) {
        return null;
    }
}
