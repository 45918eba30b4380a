// Stand-in for the host platform: listens for a list building its filter.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
