// Stand-in for the host platform: the event before a flex panel closes.
package kd.bos.form.events;

public class FlexBeforeClosedEvent extends java.util.EventObject {
    public FlexBeforeClosedEvent(Object source) {
        super(source);
    }
}
