// Stand-in for the host platform: how a large report is read in batches.
package kd.bos.entity.report;

public interface IReportBatchQueryInfo {
    int getBatchCount();

    int getCurrentBatchIndex();

    int getCurrentBatchRows();

    void setCountPerBatch(int count);

    void setMaxRowCountCached(int count);
}
