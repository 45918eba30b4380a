// Stand-in for the host platform: a segmented (tab-like) control; selecting a segment fires segmentedControlSelected.
package kd.bos.form.control;

import kd.bos.form.control.events.SegmentedControlSelectListener;

public class SegmentedControl extends Control {

    public void addSegmentedControlSelectListener(SegmentedControlSelectListener listener) {
        addListener(listener);
    }
}
