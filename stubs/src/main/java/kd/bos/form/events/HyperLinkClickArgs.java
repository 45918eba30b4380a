// Stand-in for the host platform: a hyperlink of a bill list was clicked; a plug-in may cancel opening the bill.
package kd.bos.form.events;

public class HyperLinkClickArgs extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
