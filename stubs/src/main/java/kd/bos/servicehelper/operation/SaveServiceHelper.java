// Stand-in for the host platform: writes data entities to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.datastore.MemoryStore;

public class SaveServiceHelper {
    /** Saves the entities (one without an id gets one) and returns them, as the host returns the saved objects. */
    public static DynamicObject[] save(DynamicObject[] entities) {
        MemoryStore.save(entities);
        return entities;
    }

    public static Object[] save(DynamicObjectType type, Object[] entities) {
        DynamicObject[] objs = new DynamicObject[entities.length];
        for (int i = 0; i < entities.length; i++) {
            objs[i] = (DynamicObject) entities[i];
        }
        return save(objs);
    }

    /** Saves through the entity's save operation (its plug-ins and validators). */
    public static kd.bos.entity.operate.result.OperationResult saveOperate(String entityNumber, DynamicObject[] entities,
            kd.bos.dataentity.OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, entities, option);
    }

    public static void update(DynamicObject[] entities) {
        MemoryStore.save(entities);
    }

    public static void update(DynamicObject entity) {
        MemoryStore.save(entity);
    }
}
