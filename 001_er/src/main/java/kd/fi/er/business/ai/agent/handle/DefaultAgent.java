/*
 * A generic agent whose skill id and thinking-step texts come from ErStdConfig entries prefixed
 * with its agentNumber. Its output is the dataInfo string of a successful result, cleaned and then
 * parsed as JSON. Any setting that is missing makes the matching method return null.
 */
package kd.fi.er.business.ai.agent.handle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.ai.agent.AbstractAgentService;
import kd.fi.er.business.ai.thinkcard.ThinkingStep;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * 默认智能体
 */
public class DefaultAgent extends AbstractAgentService {
    private final static Log logger = LogFactory.getLog(DefaultAgent.class);
    private String agentNumber;

    public DefaultAgent(String agentNumber) {
        this.agentNumber = agentNumber;
    }

    @Override
    protected Long getSKillId() {
        // Reads the key agentNumber + "_SKillId". A missing value gives null. A non-numeric value
        // makes Long.valueOf throw NumberFormatException.
        String skillId = ErStdConfig.get(agentNumber + "_SKillId");
        if (skillId != null) {
            return Long.valueOf(skillId);
        }
        return null;
    }

    @Override
    public JSONObject formatAgentValue(Map<String, Object> params, Map<String, Object> result) {
        // Only the string errCode "0" counts as success. Any other result, a blank dataInfo, text
        // that cleaning leaves blank, or text that fails to parse yields null, and the last two
        // cases are logged.
        if (result != null && "0".equals(result.get("errCode"))) {
            Map<String, Object> data = (Map<String, Object>) result.getOrDefault("data", new HashMap<>());
            String dataInfo = (String) data.getOrDefault("dataInfo", "");
            if (StringUtils.isNotBlank(dataInfo)) {

                dataInfo = ErAIUtils.cleanPromptOutput(dataInfo);
                if (StringUtils.isBlank(dataInfo)) {
                    logger.info("dataInfo is null");
                    return null;
                }
                try {
                    return JSON.parseObject(dataInfo);
                } catch (Exception e) {
                    logger.info("解析信息失败：", e);
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public ThinkingStep getThinkingStep() {
        // The value under agentNumber + "_ThinkStep" is comma-separated. For example, "A,B,C"
        // gives ThinkingStep("A","B","C"). Parts beyond the third are ignored, and fewer than
        // three parts give null.
        String steps = ErStdConfig.get(agentNumber + "_ThinkStep");
        if (StringUtils.isNotBlank(steps)){
            // split 3
            String[] split = steps.split(",");
            if (split.length > 2) {
                return new ThinkingStep(split[0], split[1], split[2]);
            }
        }
        return null;
    }
}
