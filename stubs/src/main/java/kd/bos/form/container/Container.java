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
}
