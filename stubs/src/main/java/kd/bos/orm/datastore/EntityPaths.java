// Stand-in for the host platform: resolves dotted paths on a data entity, fanning out through entry rows.
package kd.bos.orm.datastore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class EntityPaths implements QFilter.PathResolver {
    private final DynamicObject entity;
    private final Map<String, DynamicObject> rows;

    /** With an entry name and row, paths into that entry read only that row. */
    public EntityPaths(DynamicObject entity, String entryName, DynamicObject entryRow) {
        this(entity, entryName == null ? Collections.<String, DynamicObject>emptyMap()
                : Collections.singletonMap(entryName, entryRow));
    }

    /** Paths into each given entry (by its dotted path, e.g. "tripentry.entryentity") read only the given row. */
    public EntityPaths(DynamicObject entity, Map<String, DynamicObject> rows) {
        this.entity = entity;
        this.rows = rows;
    }

    @Override
    public List<Object> resolve(String path) {
        String entry = boundEntry(path);
        if (entry != null) {
            String rest = path.equals(entry) ? "id" : path.substring(entry.length() + 1);
            return walk(rows.get(entry), rest.split("\\."), 0);
        }
        return walk(entity, path.split("\\."), 0);
    }

    /** The deepest entry with a given row that the path runs through or names, or null. */
    private String boundEntry(String path) {
        String found = null;
        for (String entry : rows.keySet()) {
            if ((path.equals(entry) || path.startsWith(entry + ".")) && (found == null || entry.length() > found.length())) {
                found = entry;
            }
        }
        return found;
    }

    /**
     * The first entry (or multi-value field) that the path runs through below the entries with a given row, as a
     * dotted path, with its rows; null when there is none.
     */
    public Map.Entry<String, DynamicObjectCollection> nextEntry(String path) {
        String entry = boundEntry(path);
        Object current = entry == null ? entity : rows.get(entry);
        String[] parts = (entry == null ? path : path.substring(Math.min(path.length(), entry.length() + 1))).split("\\.");
        StringBuilder at = new StringBuilder(entry == null ? "" : entry);
        for (int i = 0; i < parts.length - 1 && current instanceof DynamicObject; i++) {
            current = value((DynamicObject) current, parts[i]);
            at.append(at.length() == 0 ? "" : ".").append(parts[i]);
            if (current instanceof DynamicObjectCollection) {
                return new java.util.AbstractMap.SimpleEntry<>(at.toString(), (DynamicObjectCollection) current);
            }
        }
        return null;
    }

    public static List<Object> walk(Object current, String[] parts, int at) {
        if (at == parts.length) {
            return Collections.singletonList(current);
        }
        if (current instanceof DynamicObjectCollection) {
            List<Object> all = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) current) {
                all.addAll(walk(row, parts, at));
            }
            return all;
        }
        if (!(current instanceof DynamicObject)) {
            return at == parts.length - 1 && "id".equalsIgnoreCase(parts[at]) && current != null
                    ? Collections.singletonList(current) : Collections.emptyList();
        }
        return walk(value((DynamicObject) current, parts[at]), parts, at + 1);
    }

    /** A property's value by name, matched without regard to case when the exact name is not held. */
    public static Object value(DynamicObject e, String name) {
        if ("id".equalsIgnoreCase(name)) {
            return e.getPkValue();
        }
        if (e.getValues().containsKey(name)) {
            return e.get(name);
        }
        for (Map.Entry<String, Object> v : e.getValues().entrySet()) {
            if (v.getKey().equalsIgnoreCase(name)) {
                return v.getValue();
            }
        }
        return e.get(name);
    }
}
