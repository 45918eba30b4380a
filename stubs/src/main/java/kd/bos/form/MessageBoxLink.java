// Stand-in for the host platform: a link shown in a message box or notification; clicking it calls back with its value.
package kd.bos.form;

public class MessageBoxLink {
    private int index;
    private String text;
    private String value;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return index + ":" + text + "=" + value;
    }
}
