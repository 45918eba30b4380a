// Stand-in for the host platform: a data set over rows held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * An in-memory data set read forward by a cursor: next() wraps the current array in a Row, copy()
 * keeps only unread rows, and close() moves the cursor to the end, so isEmpty() turns true.
 */
public class ListDataSet implements DataSet {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;
    private int next;

    public ListDataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    /** Rows given as maps by field name; the fields' types come from the first row's values. */
    public ListDataSet(List<String> names, List<Map<String, Object>> maps) {
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            Object first = maps.isEmpty() ? null : maps.get(0).get(names.get(i));
            fields[i] = new Field(names.get(i), DataType.of(first));
        }
        this.rowMeta = new RowMeta(fields);
        this.rows = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = m.get(names.get(i));
            }
            rows.add(values);
        }
    }

    public List<Object[]> remainingRows() {
        return new ArrayList<>(rows.subList(next, rows.size()));
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(rowMeta, remainingRows());
    }

    @Override
    public boolean isEmpty() {
        return next >= rows.size();
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final Object[] values = rows.get(next++);
        return new Row() {
            @Override
            public RowMeta getRowMeta() {
                return rowMeta;
            }

            @Override
            public Object get(int index) {
                return values[index];
            }
        };
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
