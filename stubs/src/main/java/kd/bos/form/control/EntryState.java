// Stand-in for the host platform: where the focus is in an entry grid.
package kd.bos.form.control;

public class EntryState {
    private final int focusRow;
    private final String focusField;
    private final int[] selectedRows;

    public EntryState(int focusRow, String focusField, int[] selectedRows) {
        this.focusRow = focusRow;
        this.focusField = focusField;
        this.selectedRows = selectedRows;
    }

    public int getFocusRow() {
        return focusRow;
    }

    public String getFocusField() {
        return focusField;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }
}
