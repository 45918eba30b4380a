// Stand-in for the host platform: flat queries on the in-memory store (selected fields, filters, order, top).
package kd.bos.orm.datastore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class StoreQuery {
    private StoreQuery() {
    }

    /** One field of a select list: its path and the name it is returned under. */
    public static final class Selected {
        public final String path;
        public final String alias;

        Selected(String path, String alias) {
            this.path = path;
            this.alias = alias;
        }
    }

    public static List<Selected> parseFields(String selectFields) {
        List<Selected> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] words = f.split("\\s+");
            if (words.length >= 3 && "as".equalsIgnoreCase(words[words.length - 2])) {
                fields.add(new Selected(words[0], words[words.length - 1]));
            } else if (words.length == 2) {
                fields.add(new Selected(words[0], words[1]));
            } else {
                fields.add(new Selected(words[0], words[0]));
            }
        }
        return fields;
    }

    /**
     * Flat rows of the entities that meet the filters. Where selected fields run through entries (or multi-value
     * fields), at any depth, there is one row for each combination of their rows that meets the filters.
     */
    public static List<Map<String, Object>> query(String entityNumber, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<Selected> fields = parseFields(selectFields);
        if (hasAggregate(fields)) {
            return aggregate(entityNumber, fields, filters, orderBy, top);
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject e : MemoryStore.find(entityNumber)) {
            addRows(e, new LinkedHashMap<>(), fields, filters, rows);
        }
        // Without an order, rows come in the order the entities were first saved and their entry
        // rows were added. A database gives no set order for a query without ORDER BY.
        sort(rows, orderBy);
        return top >= 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    /** Fans out through the next entry that a selected field runs through, then adds the row if it meets the filters. */
    private static void addRows(DynamicObject e, Map<String, DynamicObject> entryRows, List<Selected> fields,
            QFilter[] filters, List<Map<String, Object>> rows) {
        EntityPaths paths = new EntityPaths(e, entryRows);
        for (Selected f : fields) {
            Map.Entry<String, DynamicObjectCollection> entry = paths.nextEntry(f.path);
            if (entry != null) {
                // as the host's outer join: an entity (or row) without rows of the entry still gives one row, its entry
                // fields empty
                List<DynamicObject> rowsOf = entry.getValue().isEmpty() ? java.util.Collections.singletonList(null) : entry.getValue();
                for (DynamicObject r : rowsOf) {
                    Map<String, DynamicObject> next = new LinkedHashMap<>(entryRows);
                    next.put(entry.getKey(), r);
                    addRows(e, next, fields, filters, rows);
                }
                return;
            }
        }
        if (MemoryStore.matches(paths, filters)) {
            rows.add(row(paths, fields));
        }
    }

    /** The entity of the base data that the path reaches in the stored entities (the first found), or null. */
    public static String baseEntity(String entityNumber, String path) {
        for (DynamicObject e : MemoryStore.find(entityNumber)) {
            for (Object v : new EntityPaths(e, null, null).resolve(path)) {
                if (v instanceof DynamicObject && ((DynamicObject) v).getDataEntityType().getParent() == null) {
                    return ((DynamicObject) v).getDataEntityType().getName();
                }
            }
        }
        return null;
    }

    private static Map<String, Object> row(EntityPaths paths, List<Selected> fields) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Selected f : fields) {
            if (f.path.length() > 1 && f.path.startsWith("'") && f.path.endsWith("'")) {
                row.put(f.alias, f.path.substring(1, f.path.length() - 1));
                continue;
            }
            List<Object> values = paths.resolve(f.path);
            Object v = values.isEmpty() ? null : values.get(0);
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof kd.bos.dataentity.entity.ILocaleString) {
                v = ((kd.bos.dataentity.entity.ILocaleString) v).getLocaleValue();
            }
            row.put(f.alias, v);
        }
        return row;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void sort(List<Map<String, Object>> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Map<String, Object>> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String name = words[0];
            boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Map<String, Object>> c = (a, b) -> {
                Object x = a.get(name);
                Object y = b.get(name);
                if (x == null || y == null) {
                    return x == y ? 0 : x == null ? -1 : 1;
                }
                return x instanceof Comparable && x.getClass() == y.getClass() ? ((Comparable) x).compareTo(y)
                        : x.toString().compareTo(y.toString());
            };
            c = desc ? c.reversed() : c;
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    private static final java.util.regex.Pattern AGGREGATE =
            java.util.regex.Pattern.compile("(?i)(min|max|count|sum|avg)\\((distinct\\s+)?([^()]*)\\)");

    private static boolean hasAggregate(List<Selected> fields) {
        for (Selected f : fields) {
            if (AGGREGATE.matcher(f.path).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A select list with aggregates (min, max, count, sum, avg of a field, as in "min(id) as min"): one row per
     * group of the plain fields beside them (one row in all when there are none, even over no entities).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static List<Map<String, Object>> aggregate(String entityNumber, List<Selected> fields, QFilter[] filters,
            String orderBy, int top) {
        StringBuilder paths = new StringBuilder();
        List<String> groupAliases = new ArrayList<>();
        for (Selected f : fields) {
            java.util.regex.Matcher m = AGGREGATE.matcher(f.path);
            String path = m.matches() ? m.group(3).trim() : f.path;
            if (!m.matches()) {
                groupAliases.add(f.alias);
            }
            if (!"*".equals(path) && !path.isEmpty()) {
                paths.append(paths.length() == 0 ? "" : ",").append(path).append(" as ").append(f.alias);
            }
        }
        List<Map<String, Object>> plain = paths.length() == 0 ? new ArrayList<>()
                : query(entityNumber, paths.toString(), filters, null, -1);
        if (paths.length() == 0) {
            for (DynamicObject e : MemoryStore.find(entityNumber, filters)) {
                plain.add(new LinkedHashMap<>());
            }
        }
        Map<List<Object>, List<Map<String, Object>>> groups = new LinkedHashMap<>();
        for (Map<String, Object> r : plain) {
            List<Object> key = new ArrayList<>();
            for (String g : groupAliases) {
                key.add(r.get(g));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
        }
        if (groups.isEmpty() && groupAliases.isEmpty()) {
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Map<String, Object>>> g : groups.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (Selected f : fields) {
                java.util.regex.Matcher m = AGGREGATE.matcher(f.path);
                if (!m.matches()) {
                    row.put(f.alias, g.getValue().isEmpty() ? null : g.getValue().get(0).get(f.alias));
                    continue;
                }
                String fn = m.group(1).toLowerCase();
                boolean distinct = m.group(2) != null;
                List<Object> values = new ArrayList<>();
                for (Map<String, Object> r : g.getValue()) {
                    Object v = r.containsKey(f.alias) ? r.get(f.alias) : Boolean.TRUE;
                    if (v != null && (!distinct || !values.contains(v))) {
                        values.add(v);
                    }
                }
                Object result = null;
                if ("count".equals(fn)) {
                    result = (long) values.size();
                } else if ("min".equals(fn) || "max".equals(fn)) {
                    for (Object v : values) {
                        if (result == null || (((Comparable) v).compareTo(result) < 0) == "min".equals(fn)) {
                            result = v;
                        }
                    }
                } else {
                    java.math.BigDecimal sum = java.math.BigDecimal.ZERO;
                    for (Object v : values) {
                        sum = sum.add(new java.math.BigDecimal(v.toString()));
                    }
                    if ("avg".equals(fn)) {
                        result = values.isEmpty() ? null : sum.divide(java.math.BigDecimal.valueOf(values.size()), 10,
                                java.math.RoundingMode.HALF_UP).stripTrailingZeros();
                    } else {
                        result = values.isEmpty() ? null : sum;
                    }
                }
                row.put(f.alias, result);
            }
            rows.add(row);
        }
        sort(rows, orderBy);
        return top >= 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }
}
