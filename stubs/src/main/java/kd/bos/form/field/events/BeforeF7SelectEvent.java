// Stand-in for the host platform: before the selection list of a base-data field (F7) opens.
package kd.bos.form.field.events;

import kd.bos.form.events.CancelEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final int row;
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, int row, FormShowParameter formShowParameter) {
        super(source);
        this.row = row;
        this.formShowParameter = formShowParameter == null ? new ListShowParameter() : formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The property of the field whose selection list opens (the source control's key in its model). */
    public IDataEntityProperty getProperty() {
        Object source = getSource();
        if (source instanceof Control && ((Control) source).getModel() != null) {
            return ((Control) source).getModel().getProperty(((Control) source).getKey());
        }
        return null;
    }

    /** Adds a filter to the selection list. */
    public void addCustomQFilter(QFilter filter) {
        if (formShowParameter instanceof ListShowParameter) {
            ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters().add(filter);
        }
    }
}
