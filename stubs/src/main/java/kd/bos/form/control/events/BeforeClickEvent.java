// Stand-in for the host platform: before a control's click is handled; a plug-in may cancel it.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class BeforeClickEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;

    public BeforeClickEvent(Object source) {
        super(source);
    }
}
