// Stand-in for the host platform: one AlgoX job: inputs, transformations, outputs; commit computes the outputs.
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.ListDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {
    private final String name;
    private final Map<String, DataSetX> outputs = new LinkedHashMap<>();
    private final Map<String, ListDataSet> results = new LinkedHashMap<>();

    JobSession(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The rows of all inputs, one after another. */
    public DataSetX fromInput(Input... inputs) {
        return new DataSetX(this, () -> {
            DataSet all = null;
            for (Input input : inputs) {
                DataSet ds = input.read();
                all = all == null ? ds : all.union(ds);
            }
            if (all == null) {
                throw new IllegalArgumentException("no input");
            }
            return all;
        });
    }

    void register(DataSetOutput output, DataSetX dataSetX) {
        outputs.put(output.getId(), dataSetX);
    }

    /** Computes every registered output. */
    public void commit(long timeout, TimeUnit unit) {
        // The timeout and unit are ignored in this stub, so each output is computed here on the
        // calling thread with no time limit; the platform's commit waits for the job only up to
        // the given timeout.
        for (Map.Entry<String, DataSetX> e : outputs.entrySet()) {
            try (DataSet ds = e.getValue().compute()) {
                RowMeta meta = ds.getRowMeta();
                List<Object[]> rows = new ArrayList<>();
                int n = meta.getFieldCount();
                for (Row row : ds) {
                    Object[] values = new Object[n];
                    for (int i = 0; i < n; i++) {
                        values[i] = row.get(i);
                    }
                    rows.add(values);
                }
                results.put(e.getKey(), new ListDataSet(meta, rows));
            }
        }
        outputs.clear();
    }

    public DataSet readDataSet(String outputId) {
        ListDataSet ds = results.get(outputId);
        if (ds == null) {
            throw new IllegalStateException("no committed output " + outputId);
        }
        return ds.copy();
    }
}
