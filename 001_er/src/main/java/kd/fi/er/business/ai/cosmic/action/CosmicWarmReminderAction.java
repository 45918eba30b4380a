/*
 * Returns a new, empty map on every call, whatever the action name and parameters are, so the
 * caller gets no output keys.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 宇宙助手-温馨提醒
 *
 */
public class CosmicWarmReminderAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(CosmicWarmReminderAction.class);

    @Override
    public Map<String, String> invokeAction(String actionName, Map<String, String> paramMap) {

        Map<String, String> returnParams = new HashMap<>(16);

        return returnParams;
    }
}
