// Stand-in for the host platform: a report made its columns; plug-ins may change them.
package kd.bos.report.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;

public class CreateColumnEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<AbstractReportColumn> columns;

    public CreateColumnEvent(Object source, List<AbstractReportColumn> columns) {
        super(source);
        this.columns = columns == null ? new ArrayList<>() : columns;
    }

    private kd.bos.entity.report.ReportQueryParam queryParam;

    public CreateColumnEvent(Object source, List<AbstractReportColumn> columns, kd.bos.entity.report.ReportQueryParam queryParam) {
        this(source, columns);
        this.queryParam = queryParam;
    }

    public kd.bos.entity.report.ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public List<AbstractReportColumn> getColumns() {
        return columns;
    }
}
