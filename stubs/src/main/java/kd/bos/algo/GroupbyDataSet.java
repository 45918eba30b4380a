// Stand-in for the host platform: a grouping of a data set's rows by fields, with aggregates, made by finish().
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {
    private final DataSet source;
    private final String[] groupFields;
    private final List<AlgoEngine.Aggregate> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    /** The sum of a field over each group, under the field's own name. */
    public GroupbyDataSet sum(String field) {
        aggregates.add(new AlgoEngine.Aggregate("sum", field, field));
        return this;
    }

    /** The least value of a field in each group, under the field's own name. */
    public GroupbyDataSet min(String field) {
        aggregates.add(new AlgoEngine.Aggregate("min", field, field));
        return this;
    }

    /** The number of rows in each group, under the given name. */
    public GroupbyDataSet count(String alias) {
        aggregates.add(new AlgoEngine.Aggregate("count", null, alias));
        return this;
    }

    public DataSet finish() {
        return AlgoEngine.group(source, groupFields, aggregates);
    }
}
