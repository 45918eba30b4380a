// Stand-in for the host platform: the scheduler's management service (got from ServiceFactory).
package kd.bos.schedule.api;

public interface ScheduleManager {

    /** Stops the schedule with the given id from starting its task again. */
    void disableSchedule(String scheduleId);
}
