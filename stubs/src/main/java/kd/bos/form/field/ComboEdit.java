// Stand-in for the host platform: a combo field editor.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        List<String> values = new ArrayList<>();
        if (items != null) {
            for (ComboItem i : items) {
                values.add(i.getValue());
            }
        }
        record("comboItems", values);
    }
}
