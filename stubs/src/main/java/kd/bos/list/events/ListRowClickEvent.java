// Stand-in for the host platform: a row of a list was (double) clicked.
package kd.bos.list.events;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.CancelEventArgs;

public class ListRowClickEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow currentListSelectedRow;

    public ListRowClickEvent(Object source, ListSelectedRow currentListSelectedRow) {
        super(source);
        this.currentListSelectedRow = currentListSelectedRow;
    }

    public ListSelectedRow getCurrentListSelectedRow() {
        return currentListSelectedRow;
    }
}
