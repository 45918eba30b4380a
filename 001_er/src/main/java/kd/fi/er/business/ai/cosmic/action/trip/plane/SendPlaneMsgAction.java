/*
 * Answers a GPT action call by checking only that the flightInfo parameter has text: a missing or
 * blank value returns a map holding just an errorMsg entry, and any other input returns an empty
 * map.
 */
package kd.fi.er.business.ai.cosmic.action.trip.plane;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public class SendPlaneMsgAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(SendPlaneMsgAction.class);


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> returnParams = new HashMap<>(16);
        String flightStr = params.get("flightInfo");
        if(StringUtils.isBlank(flightStr)){
            returnParams.put("errorMsg","flightInfo is null");
            return returnParams;
        }

        return returnParams;
    }
}
