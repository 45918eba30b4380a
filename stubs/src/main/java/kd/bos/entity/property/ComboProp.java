// Stand-in for the host platform: a field property of an entity (ComboProp), with its items and default value.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private List<ValueMapItem> comboItems = new ArrayList<>();
    private Object defValue;

    public ComboProp() {
    }

    public ComboProp(String name) {
        super(name, String.class, null);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** The shown name of the item with this value; empty when there is none. */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue() != null && item.getValue().equals(value)) {
                return item.getName() == null ? "" : item.getName().getLocaleValue();
            }
        }
        return "";
    }

    /** The item with this value shown in the given style: its title (ComboPropShowStyle.Title) or its value. */
    public String getItemByNameAndShowStyle(String value, int showStyle) {
        if (showStyle == kd.bos.entity.ComboPropShowStyle.Title.getValue()) {
            return getItemByName(value);
        }
        return value;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
