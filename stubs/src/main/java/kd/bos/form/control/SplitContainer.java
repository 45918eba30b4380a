// Stand-in for the host platform: a container split in two panels, one of which can fold.
package kd.bos.form.control;

public class SplitContainer extends Control {

    public void changeFlexStatus(SplitDirection direction, boolean collapse) {
        record("collapse." + direction, collapse);
    }
}
