// Stand-in for the host platform: a text field editor.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
    public void setText(String text) {
        record("text", text);
    }

    /** Listens for clicks on the field's button. */
    public void addButtonClickListener(kd.bos.form.control.events.ClickListener listener) {
        addListener(listener);
    }
}
