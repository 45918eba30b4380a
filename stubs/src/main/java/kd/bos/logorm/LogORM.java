// Stand-in for the host platform: the log database's ORM; log rows are kept in the in-memory store under their entity number.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.datastore.MemoryStore;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public int count(String entityName, kd.bos.orm.query.QFilter[] filters) {
        return MemoryStore.find(entityName, filters).size();
    }

    /** At most limit rows (all when limit is below 1), skipping start rows. */
    public kd.bos.dataentity.entity.DynamicObjectCollection query(String entityName, String selectFields,
            kd.bos.orm.query.QFilter[] filters, int limit, int start) {
        kd.bos.dataentity.entity.DynamicObjectCollection all = kd.bos.servicehelper.QueryServiceHelper.query(entityName, selectFields, filters);
        kd.bos.dataentity.entity.DynamicObjectCollection page = new kd.bos.dataentity.entity.DynamicObjectCollection(all.getDynamicObjectType(), null);
        int from = Math.min(Math.max(start, 0), all.size());
        int to = limit < 1 ? all.size() : Math.min(from + limit, all.size());
        page.addAll(all.subList(from, to));
        return page;
    }

    public Object[] insert(List<DynamicObject> rows) {
        return MemoryStore.save(rows.toArray(new DynamicObject[0]));
    }
}
