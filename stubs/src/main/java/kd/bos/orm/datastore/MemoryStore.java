// Stand-in for the host platform: the one in-memory store of data entities by entity number, in place of the database.
package kd.bos.orm.datastore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.Convert;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private MemoryStore() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** Empties the store. */
    public static synchronized void clear() {
        TABLES.clear();
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> tables() {
        return TABLES;
    }

    private static Map<Object, DynamicObject> table(String entityNumber) {
        return TABLES.computeIfAbsent(entityNumber, k -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        if (pk instanceof Number || pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Convert.toLong(pk);
        }
        return pk;
    }

    /** Saves a copy of each entity under its type's name; entities and entry rows without an id get one. */
    public static synchronized Object[] save(DynamicObject... entities) {
        Object[] pks = new Object[entities.length];
        for (int i = 0; i < entities.length; i++) {
            DynamicObject e = entities[i];
            assignIds(e);
            Map<Object, DynamicObject> t = table(e.getDataEntityType().getName());
            // The stored copy keeps its own copies of the base-data entities that the saved entity
            // references. A later save of that base data therefore does not show through this
            // record until the record itself is saved again. A database row holds only the
            // referenced id and reads the current base data on load.
            t.put(key(e.getPkValue()), merged(t.get(key(e.getPkValue())), copy(e)));
            pks[i] = e.getPkValue();
        }
        return pks;
    }

    /** As the host updates only the properties an entity was loaded with: the stored values it does not hold stay. */
    private static DynamicObject merged(DynamicObject stored, DynamicObject saved) {
        if (stored == null) {
            return saved;
        }
        for (Map.Entry<String, Object> v : stored.getValues().entrySet()) {
            Object now = saved.getValues().get(v.getKey());
            if (!saved.getValues().containsKey(v.getKey())) {
                saved.set(v.getKey(), v.getValue());
            } else if (now instanceof DynamicObjectCollection && v.getValue() instanceof DynamicObjectCollection
                    && !(now instanceof MulBasedataDynamicObjectCollection)) {
                Map<Object, DynamicObject> rows = new HashMap<>();
                for (DynamicObject row : (DynamicObjectCollection) v.getValue()) {
                    rows.put(key(row.getPkValue()), row);
                }
                for (DynamicObject row : (DynamicObjectCollection) now) {
                    merged(rows.get(key(row.getPkValue())), row);
                }
            }
        }
        return saved;
    }

    private static void assignIds(DynamicObject e) {
        Object pk = e.getPkValue();
        if (pk == null || "".equals(pk) || pk instanceof Number && ((Number) pk).longValue() == 0L) {
            e.setPkValue(nextId());
        }
        for (Object v : new ArrayList<>(e.getValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized DynamicObject get(String entityNumber, Object pk) {
        DynamicObject e = table(entityNumber).get(key(pk));
        return e == null ? null : loaded(copy(e));
    }

    /** Marks a copy handed out from the store as read from the database. */
    private static DynamicObject loaded(DynamicObject e) {
        e.getDataEntityState().setFromDatabase(true);
        return e;
    }

    /** Copies of the entities that meet every filter, in the order they were first saved. */
    public static synchronized List<DynamicObject> find(String entityNumber, QFilter... filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject e : table(entityNumber).values()) {
            if (matches(e, filters)) {
                found.add(loaded(copy(e)));
            }
        }
        return found;
    }

    public static boolean matches(DynamicObject e, QFilter... filters) {
        return matches(new EntityPaths(e, null, null), filters);
    }

    public static boolean matches(QFilter.PathResolver paths, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(paths)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static synchronized int delete(String entityNumber, QFilter... filters) {
        Collection<DynamicObject> rows = table(entityNumber).values();
        int before = rows.size();
        rows.removeIf(e -> matches(e, filters));
        return before - rows.size();
    }

    public static synchronized boolean remove(String entityNumber, Object pk) {
        return table(entityNumber).remove(key(pk)) != null;
    }

    /** A deep copy: entry rows and referenced entities are copied too. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        for (Map.Entry<String, Object> v : source.getValues().entrySet()) {
            target.set(v.getKey(), copyValue(v.getValue(), target));
        }
        return target;
    }

    private static Object copyValue(Object v, DynamicObject parent) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            DynamicObjectCollection copy = rows instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection
                    ? new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(rows.getDynamicObjectType(), parent)
                    : new DynamicObjectCollection(rows.getDynamicObjectType(), parent);
            for (DynamicObject row : rows) {
                copy.add(copy(row));
            }
            return copy;
        }
        return v instanceof DynamicObject ? copy((DynamicObject) v) : v;
    }

    /** A new, empty entity of the given entity number. */
    public static DynamicObject newEntity(String entityNumber) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityNumber);
        return new DynamicObject(type);
    }
}
