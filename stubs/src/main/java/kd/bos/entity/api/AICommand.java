// Stand-in for the host platform: a command from the AI assistant, with its parameters.
package kd.bos.entity.api;

import java.util.Map;

public class AICommand {
    private final Map<String, Object> parameter;

    public AICommand(Map<String, Object> parameter) {
        this.parameter = parameter;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
