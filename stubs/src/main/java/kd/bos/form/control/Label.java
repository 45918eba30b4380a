// Stand-in for the host platform: a label showing a text.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        record("text", text);
    }

    private String operationKey;

    /** The operation bound to the label (set with its layout). */
    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
