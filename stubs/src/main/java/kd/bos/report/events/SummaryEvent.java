// Stand-in for the host platform: a summary figure shown under a report.
package kd.bos.report.events;

public class SummaryEvent {
}
