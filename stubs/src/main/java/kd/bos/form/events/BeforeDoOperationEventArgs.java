// Stand-in for the host platform: before a form operation runs; a plug-in may cancel it.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public BeforeDoOperationEventArgs(Object source) {
        super(source);
    }

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        if (listSelectedData != null) {
            this.listSelectedData = listSelectedData;
        }
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
