// Stand-in for the host platform: fills the referenced base data of data entities from their stored references (the "<field>_id" values).
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.datastore.MemoryStore;

public class BusinessDataReader {

    /**
     * For each base data field of the type (head and entries), an id set under "<field>_id", or a
     * referenced object without its values, is replaced by the stored base data object.
     */
    /** As loadRefence with a dynamic type; a type of another kind fills nothing. */
    public static void loadRefence(Object[] dataEntities, kd.bos.dataentity.metadata.IDataEntityType type) {
        if (type instanceof DynamicObjectType) {
            loadRefence(dataEntities, (DynamicObjectType) type);
        }
    }

    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object dataEntity : dataEntities) {
            if (dataEntity instanceof DynamicObject) {
                load((DynamicObject) dataEntity, type);
            }
        }
    }

    private static void load(DynamicObject dataEntity, DynamicObjectType type) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof BasedataProp) {
                String name = property.getName();
                Object current = dataEntity.get(name);
                Object id = current instanceof DynamicObject ? ((DynamicObject) current).getPkValue()
                        : (dataEntity.containsProperty(name + "_id") ? dataEntity.get(name + "_id") : null);
                if (id != null) {
                    DynamicObject ref = MemoryStore.get(((BasedataProp) property).getBaseEntityId(), id);
                    if (ref != null) {
                        dataEntity.set(name, ref);
                    }
                }
            } else if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType();
                Object rows = dataEntity.get(property.getName());
                if (rows instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) rows) {
                        load(row, rowType);
                    }
                }
            }
        }
    }
}
