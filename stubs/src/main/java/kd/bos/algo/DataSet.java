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

    /** The rows for which the expression (such as "billstatus in ('A','B') and amount > 0") holds; reads this set. */
    default DataSet filter(String expression) {
        return AlgoEngine.filter(this, expression);
    }

    default DataSet where(String expression) {
        return filter(expression);
    }

    /** Fields or expressions, each "expr", "expr as alias" or "expr alias"; reads this set. */
    default DataSet select(String[] items) {
        return AlgoEngine.select(this, AlgoEngine.parseItems(items));
    }

    /** A comma-separated select list. */
    default DataSet select(String items) {
        return select(AlgoEngine.splitTopLevel(items).toArray(new String[0]));
    }

    /** All fields plus one computed from the expression under the given name. */
    default DataSet addField(String expression, String alias) {
        return AlgoEngine.addFields(this, new String[]{expression}, new String[]{alias});
    }

    default DataSet addFields(String[] expressions, String[] aliases) {
        return AlgoEngine.addFields(this, expressions, aliases);
    }

    /** Each item "field" or "field desc"; nulls come first in ascending order. */
    default DataSet orderBy(String[] order) {
        return AlgoEngine.orderBy(this, order);
    }

    /** This set's rows followed by the other's, matched by position; the fields are this set's. */
    default DataSet union(DataSet other) {
        return AlgoEngine.union(this, other);
    }

    default DataSet top(int n) {
        return AlgoEngine.top(this, n);
    }

    /** The number of rows, or of different values of the field when distinct; reads this set. */
    default int count(String field, boolean distinct) {
        return AlgoEngine.count(this, field, distinct);
    }

    /** Groups by the fields (all rows in one group when null); aggregates are added on the result. */
    default GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    default JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, JoinType.INNER);
    }

    default JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    default JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, JoinType.LEFT);
    }
}
