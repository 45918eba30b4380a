// Stand-in for the host platform: the rows a report list shows, and the query that made them.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    DynamicObject getRowData(int row);

    ReportQueryParam getReportQueryParam();
}
