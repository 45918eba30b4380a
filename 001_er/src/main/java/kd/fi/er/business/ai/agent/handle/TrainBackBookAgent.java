/*
 * Books the return-leg train by reusing the outbound booking agent. It only changes the agent
 * number sent to the service and the thinking-step labels.
 */
package kd.fi.er.business.ai.agent.handle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;

public class TrainBackBookAgent extends TrainGoBookAgent {
    private static final Log logger = LogFactory.getLog(TrainBackBookAgent.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        logger.info("TrainBackBookAgent execute");
        return super.execute(params);
    }

    @Override
    protected Map<String, Object> invokeAgentService(Map<String, Object> params) {
        Map<String, Object> invokeGaiParams = new HashMap<>();
        // The TRAINBACK book number is set in a fresh map. This replaces any "invokeGaiParams"
        // already in the caller's params before the parent call.
        invokeGaiParams.put("agentNumber", AgentNumberEnum.TRAINBACK.getBook());
        params.put("invokeGaiParams", invokeGaiParams);
        return super.invokeAgentService(params);
    }
    @Override
    public ThinkingStep getThinkingStep() {
        // The same localized text, "返程火车预订", fills all three ThinkingStep fields.
        return new ThinkingStep(
                ResManager.loadKDString("返程火车预订", "er_ai_text_18", "fi-er-business"),
                ResManager.loadKDString("返程火车预订", "er_ai_text_18", "fi-er-business"),
                ResManager.loadKDString("返程火车预订", "er_ai_text_18", "fi-er-business")
        );
    }
}
