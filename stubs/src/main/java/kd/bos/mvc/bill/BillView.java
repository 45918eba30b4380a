// Stand-in for the host platform: the view of a bill form.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.form.FormView;

/**
 * The bill status starts as ADDNEW and changes only through setBillStatus.
 */
public class BillView extends FormView implements IBillView {
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public BillView(FormShowParameter parameter, FormDataModel model) {
        super(parameter, model);
    }

    @Override
    public void setBillStatus(BillOperationStatus status) {
        this.billStatus = status;
    }

    @Override
    public BillOperationStatus getBillStatus() {
        return billStatus;
    }
}
