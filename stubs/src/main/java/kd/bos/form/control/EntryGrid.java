// Stand-in for the host platform: the grid of an entry.
package kd.bos.form.control;

public class EntryGrid extends AbstractGrid {
    public void setStopSelectRow(boolean stop) {
        record("stopSelectRow", stop);
    }

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            record(k + "[" + row + "].visible", visible);
        }
    }

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        addListener(listener);
    }

    public void addPagerClickListener(kd.bos.form.events.PagerClickListener listener) {
        addListener(listener);
    }

    /** Shows only the rows matching the filter (field -> allowed values); noted on the grid. */
    public void getGridDataByFilter(java.util.List<java.util.Map<String, java.util.List<Object>>> filter) {
        record("gridFilter", filter);
    }
}
