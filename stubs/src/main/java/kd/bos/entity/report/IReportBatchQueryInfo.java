// Stand-in for the host platform: how a large report is read in batches.
package kd.bos.entity.report;

public interface IReportBatchQueryInfo {
    int getBatchCount();

    int getCurrentBatchIndex();

    /** The rows of the batch being read (from the rows that queryBatchBy returned). */
    java.util.List<kd.bos.algo.Row> getCurrentBatchRows();

    void setCountPerBatch(int count);

    void setMaxRowCountCached(int count);
}
