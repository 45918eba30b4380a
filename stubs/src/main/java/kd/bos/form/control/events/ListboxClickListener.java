// Stand-in for the host platform: listens for clicks on a list box.
package kd.bos.form.control.events;

public interface ListboxClickListener {
    void listboxClick(ListboxEvent e);
}
