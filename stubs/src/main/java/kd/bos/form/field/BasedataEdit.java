// Stand-in for the host platform: the editor of a base-data field; its F7 selection raises before/after F7 events.
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    private String displayProp;
    private String editSearchProp;
    private final java.util.List<kd.bos.orm.query.QFilter> qFilters = new java.util.ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        addListener(listener);
    }

    public void setF7MultipleSelect(boolean multiple) {
        record("f7MultipleSelect", multiple);
    }

    public void setF7BatchFill(boolean batchFill) {
        record("f7BatchFill", batchFill);
    }

    public void setDisplayProp(String prop) {
        this.displayProp = prop;
        record("displayProp", prop);
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setEditSearchProp(String prop) {
        this.editSearchProp = prop;
        record("editSearchProp", prop);
    }

    public String getEditSearchProp() {
        return editSearchProp;
    }

    /** The fixed filters of the field's selection list; callers may add to it. */
    public java.util.List<kd.bos.orm.query.QFilter> getQFilters() {
        return qFilters;
    }

    /** Presses the field's F7 button: the selection list opens as in the view (before-F7 listeners first). */
    public void click() {
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).fireF7Select(key, -1, null);
        }
    }
}
