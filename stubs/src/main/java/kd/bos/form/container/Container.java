// Stand-in for the host platform: a panel holding other controls.
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;

public class Container extends Control {
    public void setCollapse(boolean collapse) {
        record("collapse", collapse);
    }

    public void addItemClickListener(ItemClickListener listener) {
        addListener(listener);
    }

    private final java.util.List<Object> items = new java.util.ArrayList<>();

    /** The controls added to the panel at run time. */
    public java.util.List<Object> getItems() {
        return items;
    }

    public void addControls(java.util.List<java.util.Map<String, Object>> controls) {
        items.addAll(controls);
        record("addedControls", items.size());
    }
}
