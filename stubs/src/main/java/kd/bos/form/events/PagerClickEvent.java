// Stand-in for the host platform: a page of a grid's pager was chosen.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public PagerClickEvent(Object source) {
        super(source);
    }
}
