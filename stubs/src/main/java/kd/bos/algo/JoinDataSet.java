// Stand-in for the host platform: a join of two data sets, built up by on(...) and select(...) and made by finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private List<AlgoEngine.Item> leftItems = new ArrayList<>();
    private List<AlgoEngine.Item> rightItems = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type == null ? JoinType.INNER : type;
    }

    /** Rows pair up where the left field equals the right one; several calls must all hold. */
    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    /**
     * The fields (or expressions, "expr as alias") of the joined rows, in the order given: names are looked up in the
     * left data set's fields, then in the right one's; an expression may use fields of both.
     */
    public JoinDataSet select(String[] fields) {
        this.leftItems = AlgoEngine.parseItems(fields);
        this.rightItems = null;
        return this;
    }

    /** The fields taken from the left data set, then those taken from the right one. */
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftItems = AlgoEngine.parseItems(leftFields);
        this.rightItems = AlgoEngine.parseItems(rightFields);
        return this;
    }

    public DataSet finish() {
        return AlgoEngine.join(left, right, type, on, leftItems, rightItems);
    }
}
