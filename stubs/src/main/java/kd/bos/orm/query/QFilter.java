// Stand-in for the host platform: a filter, evaluated on data entities in memory.
package kd.bos.orm.query;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private Object value;
    /** Set when the filter was written as an expression (QFilter.of). */
    private final FilterExpression.Node expression;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? null : cp.trim().toLowerCase();
        this.value = value;
        this.expression = null;
    }

    private QFilter(FilterExpression.Node expression) {
        this.property = null;
        this.cp = null;
        this.expression = expression;
    }

    /** A filter written as an expression, such as "billstatus = ? and amount > 0", with ? filled from params in order. */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(FilterExpression.parse(expression, params));
    }

    public static QFilter like(String property, Object value) {
        return new QFilter(property, QCP.like, value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /**
     * A filter whose values come from an SQL sub-query, such as sqlExpress("id", "in", "(select fid from t ...)"):
     * the query runs on the database at once and the filter compares with its first column. A query that cannot run
     * gives no values.
     */
    public static QFilter sqlExpress(String property, String cp, String sql) {
        String text = sql.trim();
        if (text.startsWith("(") && text.endsWith(")")) {
            text = text.substring(1, text.length() - 1);
        }
        List<Object> values = new ArrayList<>();
        try {
            List<Object> found = kd.bos.db.DB.query(kd.bos.db.DBRoute.of("er"), text, rs -> {
                List<Object> list = new ArrayList<>();
                while (rs.next()) {
                    list.add(rs.getObject(1));
                }
                return list;
            });
            if (found != null) {
                values.addAll(found);
            }
        } catch (RuntimeException e) {
            values.clear();
        }
        return new QFilter(property, cp, values);
    }

    /** The properties this filter and its nested filters compare (not those inside an expression). */
    public String[] getProperties() {
        List<String> names = new ArrayList<>();
        if (property != null) {
            names.add(property);
        }
        for (Object[] nest : nests) {
            for (String name : ((QFilter) nest[1]).getProperties()) {
                names.add(name);
            }
        }
        return names.toArray(new String[0]);
    }

    /** The filters joined to this one by and/or; with deep, also those joined to them, depth first. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> result = new ArrayList<>();
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            result.add(new QFilterNest((String) nest[0], filter));
            if (deep) {
                result.addAll(filter.getNests(true));
            }
        }
        return result;
    }

    /** A filter joined to another by "and" or "or". */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    /** True when the data entity meets this filter and its nested ones, taken left to right. */
    public boolean test(PathResolver entity) {
        // A number in place of the property is a constant, as in "1 != 1" (a filter that no row meets).
        boolean result = expression != null ? expression.test(entity)
                : FilterExpression.compare(property != null && property.matches("-?\\d+")
                        ? java.util.Collections.singletonList((Object) Long.valueOf(property)) : FilterExpression.resolve(entity, property), cp, value);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(entity);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    public String toSerializedString() {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
             ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(this);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static QFilter fromSerializedString(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(expression != null ? expression.toString()
                : cp.startsWith("is ") ? property + " " + cp : property + " " + cp + " " + literal(value));
        for (Object[] nest : nests) {
            sb.insert(0, "(").append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return sb.toString();
    }

    /** A value as written in an expression: text quoted, lists in brackets, numbers and booleans plain. */
    private static String literal(Object v) {
        v = FilterExpression.plain(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof Number || v instanceof Boolean) {
            return v.toString();
        }
        if (v instanceof java.util.Collection || v.getClass().isArray()) {
            Object[] items = v instanceof java.util.Collection ? ((java.util.Collection<?>) v).toArray()
                    : new Object[java.lang.reflect.Array.getLength(v)];
            for (int i = 0; !(v instanceof java.util.Collection) && i < items.length; i++) {
                items[i] = java.lang.reflect.Array.get(v, i);
            }
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < items.length; i++) {
                sb.append(i == 0 ? "" : ",").append(literal(items[i]));
            }
            return sb.append(')').toString();
        }
        if (v instanceof java.util.Date) {
            v = new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        return "'" + v.toString().replace("'", "''") + "'";
    }

    /** Gives every value that a dotted path reaches; several when the path passes through entry rows. */
    public interface PathResolver {
        List<Object> resolve(String path);
    }
}
