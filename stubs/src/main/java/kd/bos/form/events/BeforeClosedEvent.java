// Stand-in for the host platform: before a form closes; a plug-in may cancel or skip the data-changed check.
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCheckDataChange() {
        return checkDataChange;
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
