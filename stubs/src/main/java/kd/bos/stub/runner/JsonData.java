// Stand-in for the host platform: turns the runner's JSON into data entities in the in-memory store and back into JSON.
package kd.bos.stub.runner;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.datastore.MemoryStore;

/**
 * The JSON rules, one for each kind of value:
 * <ul>
 * <li>an object {"@ref": "entity", "id": n} is a reference to the stored entity of that entity number and id (without
 * an id: an empty reference field);</li>
 * <li>an array of objects is an entry: one row per object (rows follow the same rules);</li>
 * <li>a whole number is a Long, a decimal a BigDecimal;</li>
 * <li>a text of the form yyyy-MM-dd, yyyy-MM-dd HH:mm or yyyy-MM-dd HH:mm:ss is a Date;</li>
 * <li>anything else is kept as it is (text, true/false, null; other objects as a JSONObject).</li>
 * </ul>
 */
public final class JsonData {
    private static final String REF = "@ref";
    private static final String DATE = "\\d{4}-\\d{2}-\\d{2}";

    private JsonData() {
    }

    /** A reference not resolved yet. */
    private static final class Ref {
        final String entity;
        final Object id;

        Ref(String entity, Object id) {
            this.entity = entity;
            this.id = id;
        }
    }

    /** Puts the store's contents (entity number to array of objects) into the in-memory store; references are resolved afterwards. */
    public static void loadStore(JSONObject store) {
        if (store == null) {
            return;
        }
        for (String entity : store.keySet()) {
            JSONArray rows = store.getJSONArray(entity);
            List<DynamicObject> objs = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject d = MemoryStore.newEntity(entity);
                fill(d, rows.getJSONObject(i));
                objs.add(d);
            }
            MemoryStore.save(objs.toArray(new DynamicObject[0]));
        }
        synchronized (MemoryStore.class) {
            // a copy: resolving a reference to an entity without stored rows adds its (empty) table
            for (Map<Object, DynamicObject> table : new ArrayList<>(MemoryStore.tables().values())) {
                for (DynamicObject d : table.values()) {
                    resolve(d, 0);
                }
            }
        }
    }

    /** Sets the JSON object's values on the entity (see the rules above); references stay to be resolved. */
    public static void fill(DynamicObject target, JSONObject values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            if (v instanceof JSONArray && isRows((JSONArray) v)) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (Object o : (JSONArray) v) {
                    DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                    fill(row, (JSONObject) o);
                    rows.add(row);
                }
            } else if (v instanceof JSONArray && ((JSONArray) v).isEmpty()) {
                // an empty array: an entry (or multi-select field) without rows
                target.getDynamicObjectCollection(name);
            } else if (v instanceof JSONObject && ((JSONObject) v).containsKey(REF)) {
                JSONObject r = (JSONObject) v;
                String entity = r.getString(REF);
                declareRef(target.getDataEntityType(), name, entity);
                target.set(name, r.get("id") == null ? null : new Ref(entity, number(r.get("id"))));
            } else {
                target.set(name, value(v));
            }
        }
    }

    /** Sets the values and resolves their references at once (for a bill's values, after the store is loaded). */
    public static void fillResolved(DynamicObject target, JSONObject values) {
        fill(target, values);
        resolve(target, 0);
    }

    private static void declareRef(DynamicObjectType type, String name, String entity) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (!(p instanceof DynamicComplexProperty)) {
            if (p != null) {
                type.getProperties().remove(p);
            }
            type.addProperty(new DynamicComplexProperty(name, EntityMetadataCache.getDataEntityType(entity)));
        }
    }

    private static boolean isRows(JSONArray a) {
        if (a.isEmpty()) {
            return false;
        }
        for (Object o : a) {
            if (!(o instanceof JSONObject) || ((JSONObject) o).containsKey(REF)) {
                return false;
            }
        }
        return true;
    }

    private static Object number(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof BigDecimal && ((BigDecimal) v).scale() <= 0) {
            try {
                return ((BigDecimal) v).longValueExact();
            } catch (ArithmeticException ex) {
                return v;
            }
        }
        return v;
    }

    /** A plain JSON value by the rules above. */
    public static Object value(Object v) {
        if (v instanceof Number) {
            if (v instanceof Double || v instanceof Float) {
                return new BigDecimal(v.toString());
            }
            return number(v);
        }
        if (v instanceof String) {
            String s = (String) v;
            if (s.matches(DATE) || s.matches(DATE + " \\d{2}:\\d{2}(:\\d{2})?")) {
                try {
                    String p = s.length() == 10 ? "yyyy-MM-dd" : s.length() == 16 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd HH:mm:ss";
                    return new SimpleDateFormat(p).parse(s);
                } catch (java.text.ParseException ex) {
                    return s;
                }
            }
        }
        return v;
    }

    /**
     * A value that the host gives as Java data (an app's answer, a parameter): a reference is the stored entity, an
     * object a JSONObject and an array a JSONArray of such values, anything else by the rules above.
     */
    public static Object javaValue(Object v) {
        if (v instanceof JSONObject && ((JSONObject) v).containsKey(REF)) {
            JSONObject r = (JSONObject) v;
            return r.get("id") == null ? null : MemoryStore.get(r.getString(REF), number(r.get("id")));
        }
        if (v instanceof JSONObject) {
            JSONObject o = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                o.put(e.getKey(), javaValue(e.getValue()));
            }
            return o;
        }
        if (v instanceof JSONArray) {
            JSONArray a = new JSONArray();
            for (Object x : (JSONArray) v) {
                a.add(javaValue(x));
            }
            return a;
        }
        return value(v);
    }

    /**
     * A value that the input hands to the code (a queue message body, call-back return data, custom params, service
     * arguments) as the host hands it over: an object is a plain map (whole-number keys are Long) and {"@ref", "id"}
     * the stored entity, an array a list, any other value by the rules above.
     */
    public static Object java(Object v) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.containsKey(REF)) {
                return MemoryStore.get(o.getString(REF), value(o.get("id")));
            }
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : o.entrySet()) {
                m.put(e.getKey().matches("-?\\d{1,18}") ? (Object) Long.valueOf(e.getKey()) : e.getKey(), java(e.getValue()));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object x : (JSONArray) v) {
                list.add(java(x));
            }
            return list;
        }
        return value(v);
    }

    private static void resolve(DynamicObject d, int depth) {
        for (Map.Entry<String, Object> e : new ArrayList<>(d.getValues().entrySet())) {
            Object v = e.getValue();
            if (v instanceof Ref) {
                Ref r = (Ref) v;
                DynamicObject target = MemoryStore.get(r.entity, r.id);
                if (target == null) {
                    target = MemoryStore.newEntity(r.entity);
                    target.setPkValue(r.id);
                } else if (depth < 3) {
                    resolve(target, depth + 1);
                }
                d.set(e.getKey(), target);
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resolve(row, depth);
                }
            } else if (v instanceof DynamicObject && depth < 3) {
                resolve((DynamicObject) v, depth + 1);
            }
        }
    }

    // ---- back to JSON ----

    /** An entity as JSON: its values; a referenced entity as {"@ref", "id"} with its number and name when it has them. */
    public static JSONObject toJson(DynamicObject d) {
        JSONObject o = new JSONObject(true);
        for (Map.Entry<String, Object> e : d.getValues().entrySet()) {
            o.put(e.getKey(), toJsonValue(e.getValue(), true));
        }
        return o;
    }

    private static Object toJsonValue(Object v, boolean top) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            JSONObject o = new JSONObject(true);
            o.put(REF, ref.getDataEntityType().getName());
            o.put("id", ref.getPkValue());
            for (String k : new String[] {"number", "name"}) {
                if (ref.getValues().containsKey(k)) {
                    o.put(k, plain(ref.getValues().get(k)));
                }
            }
            return o;
        }
        return plain(v);
    }

    /** A value that prints plainly: dates as text, decimals without trailing zeros, texts in one language. */
    public static Object plain(Object v) {
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof BigDecimal) {
            BigDecimal b = ((BigDecimal) v).stripTrailingZeros();
            return b.scale() < 0 ? b.setScale(0) : b;
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        if (v instanceof DynamicObject) {
            return toJson((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            return toJsonValue(v, false);
        }
        if (v instanceof DataSet) {
            return rows((DataSet) v);
        }
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof JSONObject
                || v instanceof JSONArray) {
            return v;
        }
        if (v instanceof Map) {
            JSONObject o = new JSONObject(true);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                o.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return o;
        }
        if (v instanceof Iterable) {
            JSONArray a = new JSONArray();
            for (Object x : (Iterable<?>) v) {
                a.add(plain(x));
            }
            return a;
        }
        if (v.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                a.add(plain(java.lang.reflect.Array.get(v, i)));
            }
            return a;
        }
        if (v instanceof Enum || v instanceof Class || v instanceof Throwable || v instanceof kd.bos.orm.query.QFilter) {
            return v.toString();
        }
        try {
            // a data entity inside an object is shown as its values
            com.alibaba.fastjson.serializer.ValueFilter entities = (o, name, value) -> value instanceof DynamicObject
                    || value instanceof DynamicObjectCollection ? plain(value) : value;
            return JSON.parse(JSON.toJSONString(v, com.alibaba.fastjson.serializer.SerializeConfig.globalInstance,
                    new com.alibaba.fastjson.serializer.SerializeFilter[] {entities}, "yyyy-MM-dd HH:mm:ss", JSON.DEFAULT_GENERATE_FEATURE,
                    com.alibaba.fastjson.serializer.SerializerFeature.WriteDateUseDateFormat,
                    com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue,
                    com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect));
        } catch (RuntimeException ex) {
            return v.toString();
        }
    }

    /** The rows of a data set, each as field name to value. */
    public static JSONArray rows(DataSet ds) {
        JSONArray a = new JSONArray();
        String[] names = ds.getRowMeta().getFieldNames();
        for (Row r : ds) {
            JSONObject o = new JSONObject(true);
            for (int i = 0; i < names.length; i++) {
                o.put(names[i], plain(r.get(i)));
            }
            a.add(o);
        }
        return a;
    }

    // ---- store changes ----

    /** The store as JSON: entity number to id to the entity's JSON. */
    public static Map<String, Map<String, JSONObject>> snapshot() {
        Map<String, Map<String, JSONObject>> s = new LinkedHashMap<>();
        synchronized (MemoryStore.class) {
            for (Map.Entry<String, Map<Object, DynamicObject>> t : MemoryStore.tables().entrySet()) {
                Map<String, JSONObject> rows = new LinkedHashMap<>();
                for (Map.Entry<Object, DynamicObject> r : t.getValue().entrySet()) {
                    rows.put(String.valueOf(r.getKey()), toJson(r.getValue()));
                }
                s.put(t.getKey(), rows);
            }
        }
        return s;
    }

    /** What changed between two snapshots, per entity: added entities, changed fields (old and new), removed ids. */
    public static JSONObject diff(Map<String, Map<String, JSONObject>> before, Map<String, Map<String, JSONObject>> after) {
        JSONObject changes = new JSONObject(true);
        java.util.Set<String> entities = new java.util.LinkedHashSet<>(before.keySet());
        entities.addAll(after.keySet());
        for (String entity : entities) {
            Map<String, JSONObject> b = before.getOrDefault(entity, new LinkedHashMap<>());
            Map<String, JSONObject> a = after.getOrDefault(entity, new LinkedHashMap<>());
            JSONArray added = new JSONArray();
            JSONArray changed = new JSONArray();
            JSONArray removed = new JSONArray();
            for (Map.Entry<String, JSONObject> e : a.entrySet()) {
                JSONObject old = b.get(e.getKey());
                if (old == null) {
                    added.add(e.getValue());
                } else {
                    JSONObject fields = new JSONObject(true);
                    java.util.Set<String> names = new java.util.LinkedHashSet<>(old.keySet());
                    names.addAll(e.getValue().keySet());
                    for (String n : names) {
                        Object ov = old.get(n);
                        Object nv = e.getValue().get(n);
                        if (!Objects.equals(JSON.toJSONString(ov), JSON.toJSONString(nv))) {
                            JSONObject pair = new JSONObject(true);
                            pair.put("old", ov);
                            pair.put("new", nv);
                            fields.put(n, pair);
                        }
                    }
                    if (!fields.isEmpty()) {
                        JSONObject c = new JSONObject(true);
                        c.put("id", e.getValue().get("id"));
                        c.put("fields", fields);
                        changed.add(c);
                    }
                }
            }
            for (String id : b.keySet()) {
                if (!a.containsKey(id)) {
                    removed.add(id);
                }
            }
            if (!added.isEmpty() || !changed.isEmpty() || !removed.isEmpty()) {
                JSONObject c = new JSONObject(true);
                if (!added.isEmpty()) {
                    c.put("added", added);
                }
                if (!changed.isEmpty()) {
                    c.put("changed", changed);
                }
                if (!removed.isEmpty()) {
                    c.put("removed", removed);
                }
                changes.put(entity, c);
            }
        }
        return changes;
    }
}
