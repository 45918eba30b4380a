// Stand-in for the host platform: a list is about to open a bill; plug-ins may change the bill's show parameter.
package kd.bos.list.events;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.CancelEventArgs;

public class BeforeShowBillFormEvent extends CancelEventArgs {
    private static final long serialVersionUID = 1L;
    private final BillShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public BillShowParameter getParameter() {
        return parameter;
    }
}
