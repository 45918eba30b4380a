// Stand-in for the host platform: copying data entities.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OrmUtils {

    /**
     * Copies a data entity: its values, and its entry rows copied row by row (sub-entries too). Referenced
     * entities (basedata) are shared, not copied. With clearPrimaryKeyValue the copy and its rows have no
     * primary key, so saving it makes a new entity.
     */
    /** A copy of the data entity as of the given type (the entity's own type here). */
    public static Object clone(DynamicObject dataEntity, kd.bos.dataentity.metadata.IDataEntityType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        return clone(dataEntity, onlyDbProperty, clearPrimaryKeyValue);
    }

    public static Object clone(DynamicObject dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        if (dataEntity == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject(dataEntity.getDynamicObjectType());
        String pkName = dataEntity.getDynamicObjectType().getPrimaryKeyName();
        for (Map.Entry<String, Object> e : new ArrayList<>(dataEntity.getValues().entrySet())) {
            Object value = e.getValue();
            if (clearPrimaryKeyValue && e.getKey().equals(pkName)) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copyRows = copy.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : rows) {
                    DynamicObject copyRow = (DynamicObject) clone(row, onlyDbProperty, clearPrimaryKeyValue);
                    copyRow.setParent(copy);
                    copyRows.add(copyRow);
                }
            } else {
                copy.set(e.getKey(), value);
            }
        }
        return copy;
    }

    /** The entity type describing a Java class, named after the class. */
    public static kd.bos.dataentity.metadata.IDataEntityType getDataEntityType(Class<?> type) {
        return new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(type.getName());
    }
}
