// Stand-in for the host platform: collects rows and builds a data set of them.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class DataSetBuilder {
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    public DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] row) {
        rows.add(row.clone());
        return this;
    }

    /** Appends a row's values, taken by position for this builder's fields. */
    public DataSetBuilder append(Row row) {
        Object[] values = new Object[rowMeta.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = row.get(i);
        }
        rows.add(values);
        return this;
    }

    public DataSet build() {
        return new ListDataSet(rowMeta, new ArrayList<>(rows));
    }
}
