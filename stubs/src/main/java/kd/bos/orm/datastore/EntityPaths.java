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
    private final String entryName;
    private final DynamicObject entryRow;

    /** With an entry name and row, paths into that entry read only that row. */
    public EntityPaths(DynamicObject entity, String entryName, DynamicObject entryRow) {
        this.entity = entity;
        this.entryName = entryName;
        this.entryRow = entryRow;
    }

    @Override
    public List<Object> resolve(String path) {
        if (entryName != null && (path.equals(entryName) || path.startsWith(entryName + "."))) {
            String rest = path.equals(entryName) ? "id" : path.substring(entryName.length() + 1);
            return walk(entryRow, rest.split("\\."), 0);
        }
        return walk(entity, path.split("\\."), 0);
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
        return e.containsProperty(name) ? e.get(name) : null;
    }
}
