/*
 * Turns a list of row maps into a kd.bos.algo DataSet in two passes. The first pass collects the
 * column names and their types, and the second appends one row per map in that column order.
 */
package kd.fi.er.common.mock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * DynamicObjectMocker 的辅助类：把模拟的行数据转换为 DataSet
 */
final class DynamicObjectMockerHelper {

    /**
     * The private constructor leaves only the static method for use.
     */
    private DynamicObjectMockerHelper() {
    }

    /**
     * 行数据转换为 DataSet：字段为所有行的键（按首次出现的顺序），字段类型取该字段第一个非空值的类型
     */
    static DataSet mapToDataSet(List<Map<String, Object>> items) {
        Map<String, DataType> types = new LinkedHashMap<>();
        for (Map<String, Object> item : items) {
            for (Map.Entry<String, Object> e : item.entrySet()) {
                // A column's type is replaced while it is unset or AnyType, so a later row can set
                // it. Once a concrete type is recorded, later rows do not change it.
                if (types.get(e.getKey()) == null || types.get(e.getKey()) == DataType.AnyType) {
                    types.put(e.getKey(), DataType.of(e.getValue()));
                }
            }
        }
        List<Field> fields = new ArrayList<>();
        for (Map.Entry<String, DataType> t : types.entrySet()) {
            fields.add(new Field(t.getKey(), t.getValue()));
        }
        DataSetBuilder builder = Algo.create(DynamicObjectMockerHelper.class.getName()).createDataSetBuilder(new RowMeta(fields));
        // The names are taken from the LinkedHashMap, so columns keep first-seen order, the same
        // order as the fields.
        List<String> names = new ArrayList<>(types.keySet());
        for (Map<String, Object> item : items) {
            Object[] row = new Object[names.size()];
            for (int i = 0; i < row.length; i++) {
                // A key missing from this map yields null. For example, rows {a:1} and {a:2,b:"x"}
                // give columns a and b, and the first row gets null for b.
                row[i] = item.get(names.get(i));
            }
            builder.append(row);
        }
        // With an empty list no fields are defined and no rows are appended.
        return builder.build();
    }
}
