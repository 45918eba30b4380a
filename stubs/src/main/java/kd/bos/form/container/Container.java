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

    private final java.util.List<Control> items = new java.util.ArrayList<>();

    /** The controls added to the panel at run time. */
    public java.util.List<Control> getItems() {
        return items;
    }

    /** Adds controls made from their metadata (each map's "key"; "id" when it has no key) to the panel. */
    public void addControls(java.util.List<java.util.Map<String, Object>> controls) {
        for (java.util.Map<String, Object> meta : controls) {
            Object k = meta.get("key") != null ? meta.get("key") : meta.get("id");
            Control c = new Control();
            c.setKey(k == null ? null : k.toString());
            c.setView(getView());
            items.add(c);
        }
        java.util.List<String> all = new java.util.ArrayList<>();
        for (Control c : items) {
            all.add(c.getKey());
        }
        record("addedControls", all);
    }
}
