// Stand-in for the host platform: a list box control; clicking an item fires listboxClick.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;

public class Listbox extends Control {
    private final List<ListboxItem> items = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        addListener(listener);
    }

    public void addItems(List<ListboxItem> listboxItems) {
        items.addAll(listboxItems);
        List<String> ids = new ArrayList<>();
        for (ListboxItem item : items) {
            ids.add(item.getId());
        }
        record("items", ids);
    }
}
