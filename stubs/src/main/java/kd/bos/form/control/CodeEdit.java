// Stand-in for the host platform: a code (text) editor control.
package kd.bos.form.control;

public class CodeEdit extends Control {

    public void setText(String text) {
        record("text", text);
    }
}
