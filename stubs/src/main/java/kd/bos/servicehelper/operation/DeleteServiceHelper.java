// Stand-in for the host platform: deletes data entities from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        return MemoryStore.delete(entityName, filters);
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            MemoryStore.remove(type.getName(), pk);
        }
    }
}
