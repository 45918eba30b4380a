// Stand-in for the host platform: the property holding an entry's rows (EntryProp).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    /** The empty rows that new data starts with (the entry's declared "rows"). */
    private int newRows;

    public int getNewRows() {
        return newRows;
    }

    public void setNewRows(int newRows) {
        this.newRows = newRows;
    }
}
