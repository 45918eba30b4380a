// Stand-in for the host platform: loads data entities (their selected properties) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * All reads and writes go to the in-memory MemoryStore rather than a database, and the FromCache
 * methods keep no cache here: each call reads the store afresh.
 */
public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entityName) {
        return MemoryStore.newEntity(entityName);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> found = MemoryStore.find(entityName, filters);
        found.replaceAll(e -> selected(e, selectProperties));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Only the first field of orderBy is used here, e.g. "billno desc, id" sorts by billno
            // descending alone, whereas the host's database orders by every listed field.
            String[] words = orderBy.split(",")[0].trim().split("\\s+");
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            found.sort((a, b) -> {
                int c = compareValues(a.get(words[0]), b.get(words[0]));
                return desc ? -c : c;
            });
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** At most top entities (all when top is negative), in the given order. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy, int top) {
        DynamicObject[] all = load(entityName, selectProperties, filters, orderBy);
        return top < 0 || all.length <= top ? all : java.util.Arrays.copyOf(all, top);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type).values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] loadRefence(Object[] pks, DynamicObjectType type) {
        return load(pks, type);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters);
    }

    /** Like loadFromCache(entityName, selectProperties, filters), in the given order. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject e : load(entityName, selectProperties, filters, orderBy)) {
            byPk.put(e.getPkValue(), e);
        }
        return byPk;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        // selectProperties is not applied here, unlike the overload with orderBy and unlike the
        // host, which loads only the selected properties: the full stored entities are returned.
        for (DynamicObject e : MemoryStore.find(entityName, filters)) {
            byPk.put(e.getPkValue(), e);
        }
        return byPk;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject e = MemoryStore.get(entityName, pk);
            if (e != null) {
                byPk.put(e.getPkValue(), e);
            }
        }
        return byPk;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(pks, type.getName());
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return MemoryStore.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        DynamicObject e = loadSingle(pk, entityName);
        return e == null ? null : selected(e, selectProperties);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = MemoryStore.find(entityName, filters);
        return found.isEmpty() ? null : selected(found.get(0), selectProperties);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        // selectProperties is ignored here, so the whole stored entity is returned rather than
        // only the selected properties the host would load.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    /** Saves the data entities (of the given type) to the store. */
    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return kd.bos.orm.datastore.MemoryStore.save(objs);
    }

    /** Removes the stored entities of the type with the given ids. */
    public static void delete(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] pks) {
        for (Object pk : pks) {
            kd.bos.orm.datastore.MemoryStore.remove(type.getName(), pk);
        }
    }

    /**
     * As the host loads only the selected properties: the id, the named fields ("ref.name" names the field ref), and
     * an entry's rows only when it or one of its fields is named ("entry.field" or the field alone); none named: all.
     */
    private static DynamicObject selected(DynamicObject e, String selectProperties) {
        if (selectProperties == null || selectProperties.trim().isEmpty()) {
            return e;
        }
        Set<String> names = new HashSet<>();
        for (String n : selectProperties.split(",")) {
            names.add(n.trim().toLowerCase());
        }
        return selected(e, names);
    }

    private static DynamicObject selected(DynamicObject e, Set<String> names) {
        DynamicObject t = new DynamicObject(e.getDynamicObjectType());
        t.setParent(e.getParent());
        for (Map.Entry<String, Object> v : e.getValues().entrySet()) {
            String key = v.getKey().toLowerCase();
            Object value = v.getValue();
            if (value instanceof DynamicObjectCollection && !(value instanceof MulBasedataDynamicObjectCollection)
                    && !names.contains(key)) {
                Set<String> inner = new HashSet<>();
                for (String n : names) {
                    inner.add(n.startsWith(key + ".") ? n.substring(key.length() + 1) : n);
                }
                boolean named = names.stream().anyMatch(n -> n.startsWith(key + "."));
                List<DynamicObject> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(selected(row, inner));
                    named |= row.getValues().keySet().stream().anyMatch(k -> !"id".equalsIgnoreCase(k)
                            && !"seq".equalsIgnoreCase(k) && inner.contains(k.toLowerCase()));
                }
                if (named) {
                    t.getDynamicObjectCollection(v.getKey()).addAll(rows);
                }
            } else if ("id".equals(key) || "seq".equals(key) || names.contains(key)
                    || names.stream().anyMatch(n -> n.startsWith(key + ".") || n.equals(key + "_id"))) {
                t.set(v.getKey(), value);
            }
        }
        t.setPkValue(e.getPkValue());
        t.getDataEntityState().setFromDatabase(e.getDataEntityState().getFromDatabase());
        return t;
    }

    /** Dates, numbers and texts in their own order (a missing value first); other values by their text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object x, Object y) {
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Number && y instanceof Number) {
            return new java.math.BigDecimal(x.toString()).compareTo(new java.math.BigDecimal(y.toString()));
        }
        if (x instanceof Comparable && x.getClass().isInstance(y)) {
            return ((Comparable) x).compareTo(y);
        }
        return String.valueOf(x).compareTo(String.valueOf(y));
    }
}
