// Stand-in for the host platform: entity types by entity number, made on first request.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /**
     * Types made on demand are bill types (every entity the parts ask for here has bill fields or is read like one),
     * with the fields the parts declare for the entity (EntityDeclarations); other fields are added as they are set.
     */
    public static synchronized MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            type = new BillEntityType(entityNumber);
            // put before its fields are declared, so that a field referring back to this entity finds it
            TYPES.put(entityNumber, type);
            EntityDeclarations.declare(type);
        }
        return type;
    }

    /** The type limited to the given fields; the stand-in keeps whole types, so this is the entity's type. */
    public static MainEntityType getSubDataEntityType(String entityNumber, java.util.Collection<String> fields) {
        return getDataEntityType(entityNumber);
    }

    private static final Map<String, kd.bos.entity.botp.runtime.TableDefine> TABLES = new ConcurrentHashMap<>();
    private static final Map<Long, kd.bos.entity.botp.runtime.TableDefine> TABLES_BY_ID = new ConcurrentHashMap<>();
    private static final java.util.concurrent.atomic.AtomicLong TABLE_IDS = new java.util.concurrent.atomic.AtomicLong(1000L);

    /** The conversion table of an entity's header or entry; each gets its own id on first request. */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(String entityNumber, String entityKey) {
        return TABLES.computeIfAbsent(entityNumber + "|" + entityKey, k -> {
            kd.bos.entity.botp.runtime.TableDefine t = new kd.bos.entity.botp.runtime.TableDefine();
            t.setTableId(TABLE_IDS.incrementAndGet());
            t.setEntityNumber(entityNumber);
            t.setEntityKey(entityKey);
            TABLES_BY_ID.put(t.getTableId(), t);
            return t;
        });
    }

    public static kd.bos.entity.botp.runtime.TableDefine loadMainTableDefine(String entityNumber) {
        return loadTableDefine(entityNumber, entityNumber);
    }

    /** The table given out under this id, or null. */
    public static kd.bos.entity.botp.runtime.TableDefine loadTableDefine(Long tableId) {
        return TABLES_BY_ID.get(tableId);
    }

    /** Forgets every type, so that a new run starts from nothing. */
    public static synchronized void clear() {
        TYPES.clear();
    }
}
