/*
 * The return-flight form of the search agent. It puts the return search agent number into a fresh
 * invokeGaiParams map and delegates to the inherited invocation. It also supplies localized
 * thinking-step texts for filtering return tickets.
 */
package kd.fi.er.business.ai.agent.handle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;

public class FlightBackSearchAgent extends FlightGoSearchAgent{

    private final static Log logger = LogFactory.getLog(FlightBackSearchAgent.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        logger.info("FlightGoSearchAgent execute");
        return super.execute(params);
    }

    @Override
    protected Map<String, Object> invokeAgentService(Map<String, Object> params) {
        Map<String,Object> invokeGaiParams = new HashMap<>();
        // A new map overwrites any invokeGaiParams already in params, so keys placed there earlier
        // are dropped.
        invokeGaiParams.put("agentNumber", AgentNumberEnum.FLIGHTBACK.getSearch());
        params.put("invokeGaiParams", invokeGaiParams);
        return super.invokeAgentService(params);
    }

    @Override
    public ThinkingStep getThinkingStep() {
        // The texts are loaded through ResManager by key, with the Chinese string as the fallback.
        return new ThinkingStep(ResManager.loadKDString("筛选合适的返程机票信息...", "er_ai_text_09",
                "fi-er-business", new Object[0]),
                ResManager.loadKDString("返程机票预订", "er_ai_text_10",
                        "fi-er-business", new Object[0]),
                ResManager.loadKDString("筛选机票", "er_ai_text_08",
                        "fi-er-business", new Object[0]));
    }
}
