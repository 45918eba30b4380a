// Stand-in for the host platform: a file is uploaded to an attachment panel; a plug-in may stop it.
package kd.bos.form.control.events;

import kd.bos.form.events.CancelEventArgs;

public class UploadEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final String itemKey;

    public UploadEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
