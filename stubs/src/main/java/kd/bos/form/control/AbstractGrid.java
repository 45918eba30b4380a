// Stand-in for the host platform: a grid bound to an entry; it keeps the selected rows and raises row and hyperlink clicks.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    private int[] selectRows = new int[0];
    private int focusRow = -1;
    private String focusField;

    public String getEntryKey() {
        return key;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focus) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
        this.focusRow = focus;
        record("selectRows", this.selectRows.clone());
    }

    /** The runner sets the focus when it fires a row or hyperlink click. */
    public void setFocus(int row, String field) {
        this.focusRow = row;
        this.focusField = field;
    }

    public GridState getEntryState() {
        return new GridState(focusRow, focusField, selectRows.clone());
    }

    public void setColumnProperty(String column, String property, Object value) {
        record(column + "." + property, value);
    }

    /** The focus and selection of the grid. */
    public static class GridState extends EntryState {
        public GridState(int focusRow, String focusField, int[] selectedRows) {
            super(focusRow, focusField, selectedRows);
        }
    }
}
