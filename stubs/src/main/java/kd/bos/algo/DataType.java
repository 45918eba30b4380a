// Stand-in for the host platform: the type of a data set's field.
package kd.bos.algo;

/**
 * A fixed set of named field types, each tied to a Java class; of(value) picks a type by
 * instanceof, so a Timestamp gives DateType and a Double, null or other value gives AnyType.
 */
public class DataType {
    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", java.math.BigDecimal.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", java.util.Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", java.sql.Timestamp.class);
    public static final DataType DoubleType = new DataType("Double", Double.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    protected DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    public static DataType of(Object value) {
        if (value instanceof String) {
            return StringType;
        }
        if (value instanceof Long) {
            return LongType;
        }
        if (value instanceof Integer) {
            return IntegerType;
        }
        if (value instanceof java.math.BigDecimal) {
            return BigDecimalType;
        }
        if (value instanceof Boolean) {
            return BooleanType;
        }
        if (value instanceof java.util.Date) {
            return DateType;
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
