// Stand-in for the host platform: a set of rows read once, front to back.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    /** A second data set over the rows not yet read, leaving this one unread. */
    DataSet copy();

    boolean isEmpty();

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
