// Stand-in for the host platform: after rows were chosen in an F7 selection list (or values typed into the field).
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRowCollection listSelectedRows;
    private final List<Object> inputValues;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRows, List<Object> inputValues) {
        super(source);
        this.listSelectedRows = listSelectedRows == null ? new ListSelectedRowCollection() : listSelectedRows;
        this.inputValues = inputValues == null ? new ArrayList<>() : inputValues;
    }

    /** The first chosen row, or null. */
    public ListSelectedRow getListSelectedRow() {
        return listSelectedRows.isEmpty() ? null : listSelectedRows.get(0);
    }

    /** The values typed into the field instead of choosing from the list (ids). */
    public List<Object> getInputValues() {
        return inputValues;
    }
}
