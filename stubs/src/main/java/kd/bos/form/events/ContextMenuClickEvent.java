// Stand-in for the host platform: an item of a context menu was clicked.
package kd.bos.form.events;

import java.util.EventObject;

public class ContextMenuClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String itemKey;
    private final Object parameter;

    public ContextMenuClickEvent(Object source, String itemKey, Object parameter) {
        super(source);
        this.itemKey = itemKey;
        this.parameter = parameter;
    }

    public String getItemKey() {
        return itemKey;
    }

    public Object getParameter() {
        return parameter;
    }
}
