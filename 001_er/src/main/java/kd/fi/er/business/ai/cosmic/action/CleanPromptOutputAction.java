/*
 * Exposes ErAIUtils.cleanPromptOutput as a GPT action: it reads the raw text under prompt_output,
 * cleans it, and returns it under the same key in a new map, ignoring actionName.
 */
package kd.fi.er.business.ai.cosmic.action;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.gpt.IGPTAction;
import kd.fi.er.business.utils.ErAIUtils;

/**
 * 清洗promptoutput，提取其中的json
 */
public class CleanPromptOutputAction implements IGPTAction {
    
    /**
     * actionName 不需要
     * params 中的 prompt_output：待清洗的输出。
     * 返回值是map类型
     * key: prompt_output，清洗后的结果
     */
    public Map<String, String> invokeAction(String actionName, Map<String, String> params) {
        Map<String, String> returnParams = new HashMap<>();
        String prompt_output = params.get("prompt_output");
        String cleaned = ErAIUtils.cleanPromptOutput(prompt_output);
        returnParams.put("prompt_output",cleaned);
        return returnParams;
    }

}
