// Stand-in for the host platform: the grid of a report; it holds the rows of the last query.
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.AbstractGrid;

public class ReportList extends AbstractGrid {
    private final List<DynamicObject> rows = new ArrayList<>();
    private ReportQueryParam queryParam;

    /** The query's rows (set when the report is queried). */
    public void setRows(List<DynamicObject> data, ReportQueryParam param) {
        rows.clear();
        rows.addAll(data);
        shown.clear();
        queryParam = param;
    }

    public IReportListModel getReportModel() {
        return new IReportListModel() {
            @Override
            public DynamicObject getRowData(int row) {
                return row >= 0 && row < rows.size() ? rows.get(row) : null;
            }

            @Override
            public ReportQueryParam getReportQueryParam() {
                return queryParam;
            }
        };
    }

    private final List<kd.bos.entity.report.AbstractReportColumn> columns = new ArrayList<>();

    /** The columns shown (set when the report is queried, after afterCreateColumn). */
    public void setColumns(List<kd.bos.entity.report.AbstractReportColumn> shown) {
        columns.clear();
        columns.addAll(shown);
    }

    public List<kd.bos.entity.report.AbstractReportColumn> getColumns() {
        return columns;
    }

    private final java.util.Map<Integer, java.util.Map<String, Object>> shown = new java.util.HashMap<>();

    /** A cell that a plug-in's packageData formatted: the grid shows that value in place of the row's. */
    public void setShownValue(int row, String fieldKey, Object value) {
        shown.computeIfAbsent(row, k -> new java.util.LinkedHashMap<>()).put(fieldKey, value);
    }

    /** The cells of a row that the grid shows formatted (none when none was). */
    public java.util.Map<String, Object> getShownValues(int row) {
        return shown.getOrDefault(row, java.util.Collections.emptyMap());
    }

    public void setPageRows(int count) {
        record("pageRows", count);
    }
}
