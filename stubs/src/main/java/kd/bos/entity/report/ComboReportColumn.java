// Stand-in for the host platform: a combo column of a report.
package kd.bos.entity.report;

public class ComboReportColumn extends ReportColumn {
}
