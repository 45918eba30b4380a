// Stand-in for the host platform: the ORM entry point (ids, queries and existence checks on the in-memory store).
package kd.bos.orm;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Serves ORM calls from the in-memory MemoryStore: ids come from its shared counter, and queries,
 * counts, paging and distinct rows are worked out over the stored entities in memory.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return MemoryStore.nextId();
    }

    public long genLongId(IDataEntityType type) {
        return MemoryStore.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = MemoryStore.nextId();
        }
        return ids;
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return genLongIds(type == null ? null : type.getName(), count);
    }

    /** Gives the object a new primary key when it has none. */
    public void setPrimaryKey(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L)) {
            obj.setPkValue(MemoryStore.nextId());
        }
    }

    public DynamicObject newDynamicObject(String entityName) {
        return MemoryStore.newEntity(entityName);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, selectFields, filters);
    }

    /** The first stored entity meeting the filters, or null. */
    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        List<DynamicObject> found = MemoryStore.find(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return MemoryStore.find(entityName, filters).size();
    }

    public Object insert(DynamicObject obj) {
        return MemoryStore.save(obj)[0];
    }

    public Object save(DynamicObject obj) {
        return MemoryStore.save(obj)[0];
    }

    /** Writes the object's values over the stored entity with the same id (a new one when none is stored). */
    public void update(DynamicObject obj) {
        String entityName = obj.getDataEntityType().getName();
        DynamicObject stored = MemoryStore.get(entityName, obj.getPkValue());
        if (stored == null) {
            MemoryStore.save(obj);
            return;
        }
        for (Map.Entry<String, Object> v : obj.getValues().entrySet()) {
            stored.set(v.getKey(), v.getValue());
        }
        MemoryStore.save(stored);
    }

    public void delete(DynamicObject obj) {
        MemoryStore.remove(obj.getDataEntityType().getName(), obj.getPkValue());
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
    }

    /** With a distinct switch, rows with the same values appear once. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top,
            kd.bos.orm.query.WithDistinctable distinct) {
        if (distinct == null || !distinct.isDistinct()) {
            return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, top);
        }
        java.util.List<String> names = new java.util.ArrayList<>();
        for (kd.bos.orm.datastore.StoreQuery.Selected f : kd.bos.orm.datastore.StoreQuery.parseFields(selectFields)) {
            names.add(f.alias);
        }
        java.util.List<java.util.Map<String, Object>> rows = new java.util.ArrayList<>(new java.util.LinkedHashSet<>(
                kd.bos.orm.datastore.StoreQuery.query(entityName, selectFields, filters, orderBys, top)));
        return new kd.bos.algo.ListDataSet(names, rows);
    }

    /** One page of rows: skips start rows (in orderBys order) and returns at most limit rows. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int start,
            int limit) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (kd.bos.orm.datastore.StoreQuery.Selected f : kd.bos.orm.datastore.StoreQuery.parseFields(selectFields)) {
            names.add(f.alias);
        }
        java.util.List<java.util.Map<String, Object>> rows = kd.bos.orm.datastore.StoreQuery.query(entityName, selectFields, filters, orderBys, -1);
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit < 0 ? rows.size() : Math.min(from + limit, rows.size());
        return new kd.bos.algo.ListDataSet(names, new java.util.ArrayList<>(rows.subList(from, to)));
    }

    /** One page of distinct rows: rows with the same values appear once, then start and limit as above. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int start,
            int limit, kd.bos.orm.query.WithEntityEntryDistinctable distinct) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (kd.bos.orm.datastore.StoreQuery.Selected f : kd.bos.orm.datastore.StoreQuery.parseFields(selectFields)) {
            names.add(f.alias);
        }
        java.util.List<java.util.Map<String, Object>> rows = new java.util.ArrayList<>(new java.util.LinkedHashSet<>(
                kd.bos.orm.datastore.StoreQuery.query(entityName, selectFields, filters, orderBys, -1)));
        int from = Math.min(Math.max(start, 0), rows.size());
        int to = limit < 0 ? rows.size() : Math.min(from + limit, rows.size());
        return new kd.bos.algo.ListDataSet(names, new java.util.ArrayList<>(rows.subList(from, to)));
    }

    /** OQL text is not understood by the stand-in. */
    public DataSet queryDataSet(String algoKey, String oql, Object[] params) {
        // Every OQL query throws here, whatever its text, where the platform's ORM would run it.
        throw new UnsupportedOperationException("OQL queries are not supported by the stand-in: " + oql);
    }

    /** One plain data entity per row of the data set, values by field name. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        DynamicObjectType type = new DynamicObjectType("dataset");
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row row : ds) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                o.set(names[i], row.get(i));
            }
            result.add(o);
        }
        return result;
    }
}
