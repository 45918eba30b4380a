// Stand-in for the host platform: the batch state of a large report query.
package kd.bos.entity.report;

public class ReportBatchQueryInfo implements IReportBatchQueryInfo {
    private int batchCount = 1;
    private int currentBatchIndex;
    private java.util.List<kd.bos.algo.Row> currentBatchRows = new java.util.ArrayList<>();
    private int countPerBatch;
    private int maxRowCountCached;
    private boolean largeData;

    @Override
    public int getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(int batchCount) {
        this.batchCount = batchCount;
    }

    @Override
    public int getCurrentBatchIndex() {
        return currentBatchIndex;
    }

    public void setCurrentBatchIndex(int currentBatchIndex) {
        this.currentBatchIndex = currentBatchIndex;
    }

    @Override
    public java.util.List<kd.bos.algo.Row> getCurrentBatchRows() {
        return currentBatchRows;
    }

    public void setCurrentBatchRows(java.util.List<kd.bos.algo.Row> currentBatchRows) {
        this.currentBatchRows = currentBatchRows;
    }

    @Override
    public void setCountPerBatch(int count) {
        this.countPerBatch = count;
    }

    public int getCountPerBatch() {
        return countPerBatch;
    }

    @Override
    public void setMaxRowCountCached(int count) {
        this.maxRowCountCached = count;
    }

    public int getMaxRowCountCached() {
        return maxRowCountCached;
    }

    public boolean isLargeData() {
        return largeData;
    }

    public void setLargeData(boolean largeData) {
        this.largeData = largeData;
    }
}
