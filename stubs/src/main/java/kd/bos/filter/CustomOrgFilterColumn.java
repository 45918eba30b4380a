// Stand-in for the host platform: a filter column choosing orgs from a list of items.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CustomOrgFilterColumn extends FilterColumn {
    private final List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems.clear();
        comboItems.addAll(items);
    }
}
