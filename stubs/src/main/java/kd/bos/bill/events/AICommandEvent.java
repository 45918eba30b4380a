// Stand-in for the host platform: the AI assistant sent a command to a bill's web API plug-in; the plug-in sets the result.
package kd.bos.bill.events;

import java.util.EventObject;

import kd.bos.entity.api.AICommand;
import kd.bos.entity.api.ApiResult;

public class AICommandEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final AICommand command;
    private ApiResult result;

    public AICommandEvent(Object source, AICommand command) {
        super(source);
        this.command = command;
    }

    public AICommand getCommand() {
        return command;
    }

    public ApiResult getResult() {
        return result;
    }

    public void setResult(ApiResult result) {
        this.result = result;
    }
}
