/*
 * Wraps another agent service so that its run is reported on thinking cards. Before execution it
 * edits the top card and creates a bottom card from the wrapped service's thinking step. After
 * execution it sends the returned reason to that card with 50. formatAgentValue then sends an
 * empty text with 100. The card handle is kept in level1Bottom, so execute has to run before
 * formatAgentValue on the same instance.
 */
package kd.fi.er.business.ai.agent.handle;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.agent.IAgentService;
import kd.fi.er.business.ai.thinkcard.ThinkCardSender;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;

public class AgentServiceWrapper implements IAgentService {
    private final static Log logger = LogFactory.getLog(AgentServiceWrapper.class);
    IAgentService agentService;
    private String identifytype;
    /**
     * Handle returned by createBottom in execute and reused by formatAgentValue. It stays null
     * when the wrapped service has no thinking step.
     */
    private String level1Bottom;

    public AgentServiceWrapper(IAgentService agentService, String identifytype) {
        this.agentService = agentService;
        this.identifytype = identifytype;
    }

    @Override
    public Map<String, Object> execute(Map<String, Object> params) {
        ThinkingStep thinkingStep = agentService.getThinkingStep();
        if (thinkingStep != null) {
            ThinkCardSender.editTopCard(identifytype, null, null, null);
            level1Bottom = ThinkCardSender.createBottom(identifytype, thinkingStep.getAgentName(), thinkingStep.getCutTask());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        Map<String, Object> result = agentService.execute(params);
        if (thinkingStep != null) {
            // getOrDefault only covers a missing "data" key. A present but null value, or data
            // without "reason", skips the card update.
            Map<String, Object> data = (Map<String, Object>) result.getOrDefault("data", new HashMap<>());
            if (data != null) {
                logger.info("data" + data.toString());
                Object reason = data.get("reason");
                if (reason != null) {
                    ThinkCardSender.editBottom(identifytype, reason.toString(), level1Bottom, 50);
                }
            }
        }
        return result;
    }

    @Override
    public JSONObject formatAgentValue(Map<String, Object> params, Map<String, Object> result) {
        JSONObject jsonObject = agentService.formatAgentValue(params, result);
        // This runs whether or not a thinking step existed, so level1Bottom may still be null
        // here.
        ThinkCardSender.editBottom(identifytype, "", level1Bottom, 100);
        return jsonObject;
    }
}
