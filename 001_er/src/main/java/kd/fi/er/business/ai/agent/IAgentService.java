/*
 * Contract for one agent: execute runs it on a parameter map, and formatAgentValue turns the
 * response into JSON.
 */
package kd.fi.er.business.ai.agent;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.fi.er.business.ai.thinkcard.ThinkingStep;

public interface IAgentService {
    Map<String, Object> execute(Map<String, Object> params);

    JSONObject formatAgentValue(Map<String, Object> params, Map<String, Object> responseMap);

    default ThinkingStep getThinkingStep() {
        return null;
    }
}
