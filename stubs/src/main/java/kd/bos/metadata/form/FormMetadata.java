// Stand-in for the host platform: the design metadata of a form.
package kd.bos.metadata.form;

public class FormMetadata extends kd.bos.metadata.AbstractMetadata {
    private final java.util.List<ControlAp<?>> items = new java.util.ArrayList<>();

    /** The controls laid out on the form. */
    public java.util.List<ControlAp<?>> getItems() {
        return items;
    }
}
