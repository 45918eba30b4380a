// Stand-in for the host platform: an action that the AI assistant's flows call by name with text parameters.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {
    Map<String, String> invokeAction(String action, Map<String, String> params);
}
