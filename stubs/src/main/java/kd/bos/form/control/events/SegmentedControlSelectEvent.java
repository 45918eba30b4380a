// Stand-in for the host platform: a segment of a segmented control was chosen.
package kd.bos.form.control.events;

import java.util.EventObject;

public class SegmentedControlSelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String segmentKey;

    public SegmentedControlSelectEvent(Object source, String segmentKey) {
        super(source);
        this.segmentKey = segmentKey;
    }

    public String getSegmentKey() {
        return segmentKey;
    }
}
