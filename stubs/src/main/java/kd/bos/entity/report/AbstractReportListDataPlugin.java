// Stand-in for the host platform: the base of a report's query plug-in: it returns the report's rows as a DataSet.
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {
    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;

    /** The rows that split a large report into batches; null when the report is read at once. */
    public DataSet queryBatchBy(ReportQueryParam queryParam) {
        return null;
    }
}
