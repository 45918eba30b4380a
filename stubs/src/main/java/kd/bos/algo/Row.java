// Stand-in for the host platform: one row of a data set; values by field name or index, converted by the typed getters.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.utils.Convert;

/**
 * Lookup by name throws IllegalArgumentException for an unknown field; the typed getters convert
 * through Convert, and getInteger narrows the long to int.
 */
public interface Row {
    RowMeta getRowMeta();

    Object get(int index);

    default Object get(String name) {
        int i = getRowMeta().getFieldIndex(name);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + name);
        }
        return get(i);
    }

    default String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    default Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : Convert.toLong(v);
    }

    default Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : Convert.toLong(v);
    }

    default Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : (int) Convert.toLong(v);
    }

    default BigDecimal getBigDecimal(String name) {
        return Convert.toBigDecimal(get(name));
    }

    default BigDecimal getBigDecimal(int index) {
        return Convert.toBigDecimal(get(index));
    }

    default Double getDouble(String name) {
        Object v = get(name);
        return v == null ? null : Convert.toBigDecimal(v).doubleValue();
    }

    default Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : Convert.toBoolean(v);
    }

    default Date getDate(String name) {
        return Convert.toDate(get(name));
    }

    default java.sql.Timestamp getTimestamp(String name) {
        Date d = getDate(name);
        return d == null ? null : new java.sql.Timestamp(d.getTime());
    }
}
