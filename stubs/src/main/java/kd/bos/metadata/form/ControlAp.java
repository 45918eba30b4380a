// Stand-in for the host platform: the layout of a control on a form (id, key and shown name).
package kd.bos.metadata.form;

import kd.bos.metadata.AbstractElement;

public abstract class ControlAp<T> extends AbstractElement {
    private String id;

    /** The designer id of the control; its key unless set otherwise. */
    public String getId() {
        return id != null ? id : getKey();
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The control's metadata as the client receives it: id, key and caption ("type" names its kind). */
    public java.util.Map<String, Object> createControl() {
        java.util.Map<String, Object> control = new java.util.LinkedHashMap<>();
        control.put("id", getId());
        control.put("key", getKey());
        control.put("type", controlType());
        if (getName() != null) {
            control.put("caption", getName().getLocaleValue());
        }
        return control;
    }

    protected String controlType() {
        return getClass().getSimpleName();
    }
}
