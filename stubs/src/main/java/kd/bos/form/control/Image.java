// Stand-in for the host platform: an image.
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        record("url", url);
    }

    private String operationKey;

    /** The operation bound to the image (set with its layout). */
    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
