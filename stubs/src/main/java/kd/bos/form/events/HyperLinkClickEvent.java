// Stand-in for the host platform: a hyperlink cell of a grid was clicked.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    private kd.bos.dataentity.entity.DynamicObject rowData;

    /** With the clicked row's data (a report row). */
    public HyperLinkClickEvent(Object source, String fieldName, int rowIndex, Object rowData) {
        this(source, fieldName, rowIndex);
        this.rowData = rowData instanceof kd.bos.dataentity.entity.DynamicObject ? (kd.bos.dataentity.entity.DynamicObject) rowData : null;
    }

    public kd.bos.dataentity.entity.DynamicObject getRowData() {
        return rowData;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
