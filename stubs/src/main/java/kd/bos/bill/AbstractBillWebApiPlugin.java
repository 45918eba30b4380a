// Stand-in for the host platform: the base of a bill's web API plug-in; the AI assistant's commands arrive in doAICommand.
package kd.bos.bill;

import kd.bos.bill.events.AICommandEvent;

public abstract class AbstractBillWebApiPlugin implements IBillWebApiPlugin {
    private String formId;

    /** The form the plug-in is bound to; the host sets it when it creates the plug-in. */
    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /** The bill data carried by an AI command's parameters, as a new map of field key to value. */
    protected java.util.Map<String, Object> parseAIObjectByKey(java.util.Map<String, Object> parameter) {
        return new java.util.LinkedHashMap<>(parameter);
    }

    public void doAICommand(AICommandEvent e) {
    }
}
