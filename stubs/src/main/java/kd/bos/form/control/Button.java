// Stand-in for the host platform: a button.
package kd.bos.form.control;

public class Button extends Control {
    public void setText(kd.bos.dataentity.entity.LocaleString text) {
        record("text", text == null ? null : text.toString());
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        record("caption", caption == null ? null : caption.toString());
    }

    /** Clicks the button as the user would: the view raises the click events. */
    public void click() {
        if (view instanceof kd.bos.mvc.form.FormView) {
            ((kd.bos.mvc.form.FormView) view).fireClick(key);
        }
    }
}
