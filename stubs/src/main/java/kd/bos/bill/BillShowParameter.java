// Stand-in for the host platform: opens a bill, new or by its primary key.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public int getBillStatusValue() {
        return billStatus == null ? BillOperationStatus.ADDNEW.getValue() : billStatus.getValue();
    }

    /** Sets the state by its value; a null or unknown value leaves the state as it is. */
    public void setBillStatusValue(Integer value) {
        BillOperationStatus status = value == null ? null : BillOperationStatus.fromValue(value);
        if (status != null) {
            this.billStatus = status;
        }
    }
}
