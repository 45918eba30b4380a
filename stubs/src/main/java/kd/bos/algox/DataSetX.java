// Stand-in for the host platform: a data set of an AlgoX job, computed in memory when the job commits.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {
    private final JobSession session;
    private final Supplier<DataSet> source;
    /** Set on an aggregate over all rows: each entry is {"sum"|"count", field}. */
    private final List<String[]> aggregates;

    DataSetX(JobSession session, Supplier<DataSet> source) {
        this(session, source, null);
    }

    private DataSetX(JobSession session, Supplier<DataSet> source, List<String[]> aggregates) {
        this.session = session;
        this.source = source;
        this.aggregates = aggregates;
    }

    DataSet compute() {
        if (aggregates == null) {
            return source.get();
        }
        GroupbyDataSet group = source.get().groupBy(null);
        for (String[] agg : aggregates) {
            if ("sum".equals(agg[0])) {
                group.sum(agg[1]);
            } else {
                group.count(agg[1]);
            }
        }
        return group.finish();
    }

    public RowMeta getRowMeta() {
        try (DataSet ds = compute()) {
            return ds.getRowMeta();
        }
    }

    public DataSetX select(String... fields) {
        return new DataSetX(session, () -> compute().select(fields));
    }

    public DataSetX filter(String expression) {
        return new DataSetX(session, () -> compute().filter(expression));
    }

    /** One row per distinct value of the fields. */
    public DataSetX distinct(String... fields) {
        return new DataSetX(session, () -> compute().groupBy(fields).finish());
    }

    /** The sum of a field over all rows, under the field's name; chained sums and counts add columns to the one row. */
    public DataSetX sum(String field) {
        return aggregate("sum", field);
    }

    /** The number of rows, under the given name. */
    public DataSetX count(String field) {
        return aggregate("count", field);
    }

    private DataSetX aggregate(String kind, String field) {
        List<String[]> aggs = aggregates == null ? new ArrayList<>() : new ArrayList<>(aggregates);
        aggs.add(new String[]{kind, field});
        return new DataSetX(session, source, aggs);
    }

    public void output(DataSetOutput output) {
        session.register(output, this);
    }
}
