// Stand-in for the host platform: listens for an entry grid binding its rows.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent e);
}
