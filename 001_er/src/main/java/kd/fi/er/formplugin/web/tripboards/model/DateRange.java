package kd.fi.er.formplugin.web.tripboards.model;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * A date range (start and end day) and, where known, the exact start and end times. Ranges made
 * from days only have no times; ranges made from times take their days from the times.
 */
public class DateRange {

    private final LocalDate start;
    private final LocalDate end;
    private final LocalDateTime startTime;
    private final LocalDateTime endTime;

    public DateRange(LocalDate start, LocalDate end, LocalDateTime startTime, LocalDateTime endTime) {
        this.start = start;
        this.end = end;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public DateRange(LocalDate start, LocalDate end) {
        this(start, end, null, null);
    }

    public DateRange(LocalDateTime startTime, LocalDateTime endTime) {
        this(startTime == null ? null : startTime.toLocalDate(), endTime == null ? null : endTime.toLocalDate(),
                startTime, endTime);
    }

    public LocalDate getStart() {
        return start;
    }

    public LocalDate getEnd() {
        return end;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }
}
