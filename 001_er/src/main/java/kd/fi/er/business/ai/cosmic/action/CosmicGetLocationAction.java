/*
 * Returns the city cached in the "er" AppCache under "ErAILocation" plus the request's sessionId,
 * under the key "city".
 */
package kd.fi.er.business.ai.cosmic.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.cache.AppCache;
import kd.bos.form.gpt.IGPTAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class CosmicGetLocationAction implements IGPTAction {

    private static final Log logger = LogFactory.getLog(CosmicGetLocationAction.class);


    @Override
    public Map<String, String> invokeAction(String action, Map<String, String> params) {
        Map<String, String> returnParams = new HashMap<>();
        String sessionId = params.get("sessionId");
        String city = "";
        if (StringUtils.isNotEmpty(sessionId)) {
            // Without a sessionId the cache is not read and the city stays "".
            city = AppCache.get("er").get("ErAILocation" + sessionId, String.class);
        }
        logger.info("location city is {}", city);
        // A cache miss gives null, which is sent back as "" so that the "city" key is always
        // present.
        returnParams.put("city", city == null ? "" : city);
        return returnParams;
    }
}
