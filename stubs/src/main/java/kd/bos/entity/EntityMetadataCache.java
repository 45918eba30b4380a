// Stand-in for the host platform: entity types by entity number, made on first request.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return TYPES.computeIfAbsent(entityNumber, MainEntityType::new);
    }

    /** Forgets every type, so that a new run starts from nothing. */
    public static void clear() {
        TYPES.clear();
    }
}
