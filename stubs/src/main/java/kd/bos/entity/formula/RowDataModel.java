// Stand-in for the host platform: a row-scoped view of a bill's data for expressions: field values are looked up on the current row, then on its parents (the bill head).
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;

public class RowDataModel {

    private final String entityKey;
    private final IDataModel model;
    private final MainEntityType mainType;
    private DynamicObject rowContext;

    /** Rows of the given entry (or the head) of the model's bill. */
    public RowDataModel(String entityKey, IDataModel model) {
        this.entityKey = entityKey;
        this.model = model;
        this.mainType = null;
    }

    public RowDataModel(String entityKey, MainEntityType mainType) {
        this.entityKey = entityKey;
        this.model = null;
        this.mainType = mainType;
    }

    public void setRowContext(DynamicObject rowContext) {
        this.rowContext = rowContext;
    }

    /**
     * The value of the field on the current row, or on the first parent that has the field; then
     * on the model's bill head. False when no one has the field.
     */
    public boolean tryGetValue(String fieldKey, OutValue<Object> value) {
        Object current = rowContext;
        while (current instanceof DynamicObject) {
            DynamicObject row = (DynamicObject) current;
            if (row.containsProperty(fieldKey)) {
                value.set(row.get(fieldKey));
                return true;
            }
            current = row.getParent();
        }
        if (model != null) {
            DynamicObject head = model.getDataEntity();
            if (head != null && head.containsProperty(fieldKey)) {
                value.set(head.get(fieldKey));
                return true;
            }
        }
        return false;
    }
}
