// Stand-in for the host platform: listens for a segmented control.
package kd.bos.form.control.events;

public interface SegmentedControlSelectListener {
    void segmentedControlSelected(SegmentedControlSelectEvent e);
}
