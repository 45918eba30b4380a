// Stand-in for the host platform: where an AlgoX job writes a result, read back by its id after commit.
package kd.bos.algo.output;

import java.util.UUID;

import kd.bos.algo.RowMeta;

public class DataSetOutput {
    private final String id = UUID.randomUUID().toString();
    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
