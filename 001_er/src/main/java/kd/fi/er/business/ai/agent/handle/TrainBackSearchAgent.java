/*
 * Searches for return-leg trains by reusing the outbound search agent. It only changes the agent
 * number sent to the service and the progress labels.
 */
package kd.fi.er.business.ai.agent.handle;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.common.AgentNumberEnum;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;

public class TrainBackSearchAgent extends TrainGoSearchAgent {

    private static final Log logger = LogFactory.getLog(TrainBackSearchAgent.class);

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        logger.info("TrainBackSearchAgent execute");
        return super.execute(params);
    }

    @Override
    protected  Map<String, Object> invokeAgentService(Map<String, Object> params) {
        Map<String,Object> invokeGaiParams = new HashMap<>();
        // The TRAINBACK search number is set in a fresh map. This overwrites any existing
        // "invokeGaiParams" in the caller's params before delegating.
        invokeGaiParams.put("agentNumber",AgentNumberEnum.TRAINBACK.getSearch());
        params.put("invokeGaiParams",invokeGaiParams);
        return super.invokeAgentService(params);
    }

    @Override
    public ThinkingStep getThinkingStep() {
        // There are three separately localized labels here: a progress message, a title and a
        // short step name.
        return new ThinkingStep(
                ResManager.loadKDString("筛选合适的返程火车信息...","er_ai_text_01","fi-er-business"),
                ResManager.loadKDString("返程火车预订","er_ai_text_02","fi-er-business"),
                ResManager.loadKDString("筛选火车","er_ai_text_03", "fi-er-business")
        );
    }
}
