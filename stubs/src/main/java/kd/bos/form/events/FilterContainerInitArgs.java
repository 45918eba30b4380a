// Stand-in for the host platform: a list's filter panel is being set up.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public FilterContainerInitArgs(Object source) {
        super(source);
    }
}
