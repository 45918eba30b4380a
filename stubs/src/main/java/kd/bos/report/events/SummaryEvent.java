// Stand-in for the host platform: a summary figure shown under a report.
package kd.bos.report.events;

public class SummaryEvent {
    private Object formatSummaryValue;

    public Object getFormatSummaryValue() {
        return formatSummaryValue;
    }

    public void setFormatSummaryValue(Object formatSummaryValue) {
        this.formatSummaryValue = formatSummaryValue;
    }
}
