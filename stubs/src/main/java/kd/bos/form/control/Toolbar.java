// Stand-in for the host platform: a toolbar whose items raise item clicks.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) {
        addListener(listener);
    }

    /** Clicks an item as the user would: the view raises the item click and runs its operation. */
    public void itemClick(String itemKey, String operationKey) {
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).fireItemClick(key, itemKey, operationKey);
        }
    }
}
