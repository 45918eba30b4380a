// Stand-in for the host platform: the answer of an invoice view plug-in for one bill: which form to show.
package kd.bos.ext.fi.invoice.param;

import kd.bos.form.FormShowParameter;

public class InvoiceResult {
    private boolean success;
    private Long billId;
    private String entityId;
    private String errorMsg;
    private FormShowParameter formShowParameter;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
    }
}
