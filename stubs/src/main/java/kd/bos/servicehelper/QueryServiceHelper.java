// Stand-in for the host platform: flat queries on the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.datastore.StoreQuery;
import kd.bos.orm.query.QFilter;

/**
 * Queries here run on the in-memory store through StoreQuery and AlgoEngine rather than a
 * database, and no algoKey argument is read.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return toCollection(entityName, StoreQuery.query(entityName, selectFields, filters, orderBy, top));
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.find(entityName, filters).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return MemoryStore.get(entityName, pk) != null;
    }

    public static List<Object> queryPrimaryKeys(String algoKey, String entityName, QFilter[] filters, String orderBy, int top) {
        return queryPrimaryKeys(entityName, filters, orderBy, top);
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = new ArrayList<>();
        for (Map<String, Object> row : StoreQuery.query(entityName, "id", filters, orderBy, top)) {
            pks.add(row.get("id"));
        }
        return pks;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBy, -1);
    }

    /** The select list may hold expressions as well as field paths (see AlgoEngine.queryStore). */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return kd.bos.algo.AlgoEngine.queryStore(entityName, selectFields, filters, orderBy, top);
    }

    private static DynamicObjectCollection toCollection(String entityName, List<Map<String, Object>> rows) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Map<String, Object> row : rows) {
            DynamicObject o = new DynamicObject(type);
            for (Map.Entry<String, Object> v : row.entrySet()) {
                o.set(v.getKey(), v.getValue());
            }
            result.add(o);
        }
        return result;
    }
}
