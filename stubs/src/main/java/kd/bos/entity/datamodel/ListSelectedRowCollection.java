// Stand-in for the host platform: the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    /** The bills' ids, each once. */
    public Object[] getPrimaryKeyValues() {
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow r : this) {
            ids.add(r.getPrimaryKeyValue());
        }
        return ids.toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        LinkedHashSet<Object> ids = new LinkedHashSet<>();
        for (ListSelectedRow r : this) {
            if (r.getEntryPrimaryKeyValue() != null) {
                ids.add(r.getEntryPrimaryKeyValue());
            }
        }
        return ids.toArray();
    }
}
