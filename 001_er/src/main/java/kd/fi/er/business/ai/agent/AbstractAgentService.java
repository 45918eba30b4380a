/*
 * Base for agent services that forward a request to the "ai" app's GaiProcessService.syncCall.
 * execute delegates straight to invokeAgentService, which sends the subclass's skill id, the user
 * input and GAI parameters extended with the current user's personal preferences. Subclasses only
 * supply the skill id.
 */
package kd.fi.er.business.ai.agent;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.er.business.utils.ErAIUtils;

public abstract class AbstractAgentService implements IAgentService {

    private static final Log logger = LogFactory.getLog(AbstractAgentService.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        return invokeAgentService(params);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> invokeAgentService(Map<String, Object> params) {
        Long sKillId = getSKillId();

        // A missing userInput is sent as an empty string.
        Object userInput = params.getOrDefault("userInput", "");

        // A null or zero skill id returns an empty map without any remote call.
        if (sKillId == null || sKillId == 0L) {
            return new HashMap<>();
        }
        // When the caller passed invokeGaiParams, that same map gets personalPreferences added;
        // otherwise a new map is used.
        Map<String, Object> invokeGaiParams =
                (Map<String, Object>)params.getOrDefault("invokeGaiParams", new HashMap<>());
        invokeGaiParams.put("personalPreferences",
                ErAIUtils.queryPersonalPreferences(RequestContext.get().getCurrUserId()));
        logger.info("invokeGaiParams{}, this.class:{}", invokeGaiParams, getClass());
        return (Map<String, Object>)DispatchServiceHelper.invokeBizService("ai", "gai", "GaiProcessService",
            "syncCall", new Object[] {sKillId, userInput, invokeGaiParams});
    }

    protected abstract Long getSKillId();
}
