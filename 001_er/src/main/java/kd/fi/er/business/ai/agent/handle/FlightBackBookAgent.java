/*
 * The return-flight form of the booking agent. It tags the request with the return booking agent
 * number, then reuses the outbound booking logic, which switches to the return search entry when
 * it sees that tag. It supplies its own localized thinking-step texts.
 */
package kd.fi.er.business.ai.agent.handle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;

public class FlightBackBookAgent extends FlightGoBookAgent {

    private final static Log logger = LogFactory.getLog(FlightBackBookAgent.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        logger.info("FlightBackBookAgent execute");
        return super.execute(params);
    }

    @Override
    protected Map<String, Object> invokeAgentService(Map<String, Object> params) {
        Map<String, Object> invokeGaiParams = new HashMap<>();
        // Must be set before delegating, because FlightGoBookAgent.invokeAgentService checks this
        // value to choose FLIGHTBACK. This call replaces any invokeGaiParams map already in
        // params.
        invokeGaiParams.put("agentNumber", AgentNumberEnum.FLIGHTBACK.getBook());
        params.put("invokeGaiParams", invokeGaiParams);
        return super.invokeAgentService(params);
    }

    @Override
    public ThinkingStep getThinkingStep() {
        // The texts are loaded through ResManager by key, with the Chinese string as the fallback.
        return new ThinkingStep(ResManager.loadKDString("返程航班预订", "er_ai_text_21",
                "fi-er-business", new Object[0]),
                ResManager.loadKDString("航班预订", "er_ai_text_20",
                        "fi-er-business", new Object[0]),
                ResManager.loadKDString("航班预订", "er_ai_text_20",
                        "fi-er-business", new Object[0])
                );
    }
}
