// Stand-in for the host platform: the rows of an entry, or a list of query results.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType dynamicObjectType;
    private Object parent;
    private int startRowIndex;

    public DynamicObjectCollection() {
        this(null, null);
    }

    /** Whether the collection was made with a type; one made without has the type of its rows. */
    private final boolean typed;

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.dynamicObjectType = type == null ? new DynamicObjectType("entry") : type;
        this.typed = type != null;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        if (!typed && !isEmpty() && get(0) != null) {
            return get(0).getDynamicObjectType();
        }
        return dynamicObjectType;
    }

    public Object getParent() {
        return parent;
    }

    /** The index of the first row held (0: every row is loaded). */
    public int getStartRowIndex() {
        return startRowIndex;
    }

    public void setStartRowIndex(int startRowIndex) {
        this.startRowIndex = startRowIndex;
    }

    public void setParent(Object parent) {
        this.parent = parent;
        for (DynamicObject row : this) {
            row.setParent(parent);
        }
    }

    /** Adds an empty row of the collection's type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        if (row != null && parent != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    /** The number of rows. */
    public int getRowCount() {
        return size();
    }

    /** Starts a batch of changes; the stand-in raises no row events, so nothing is held back. */
    public void beginInit() {
    }

    public void endInit() {
    }
}
