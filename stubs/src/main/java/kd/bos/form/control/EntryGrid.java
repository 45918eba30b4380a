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

    /** Makes the entry (or a column of it) required. */
    public void setMustInput(String key, boolean mustInput) {
        record(key + ".mustInput", mustInput);
    }

    /** Sets the display format of a cell. */
    public void updateCellFmt(String field, int row) {
        record(field + "[" + row + "].fmt", true);
    }

    public void setFmtInfo(kd.bos.dataentity.metadata.IDataEntityProperty property, kd.bos.dataentity.entity.DynamicObject fmt) {
        record((property == null ? "" : property.getName()) + ".fmtInfo", fmt == null ? null : fmt.getValues());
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
