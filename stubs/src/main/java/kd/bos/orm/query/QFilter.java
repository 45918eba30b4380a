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
        boolean result = expression != null ? expression.test(entity)
                : FilterExpression.compare(entity.resolve(property), cp, value);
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
        StringBuilder sb = new StringBuilder(expression != null ? expression.toString() : property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.insert(0, "(").append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return sb.toString();
    }

    /** Gives every value that a dotted path reaches; several when the path passes through entry rows. */
    public interface PathResolver {
        List<Object> resolve(String path);
    }
}
