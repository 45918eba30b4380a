// Stand-in for the host platform: hands a job to the scheduler. No scheduler runs here: dispatched jobs are
// recorded (for tests and the runner) and not started.
package kd.bos.schedule.executor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.schedule.api.JobInfo;

public class JobClient {
    private static final List<JobInfo> DISPATCHED = new CopyOnWriteArrayList<>();

    private JobClient() {
    }

    /** Queues the job; returns its id. */
    public static String dispatch(JobInfo jobInfo) {
        DISPATCHED.add(jobInfo);
        return jobInfo.getId();
    }

    /** The jobs dispatched so far (for tests and the runner). */
    public static List<JobInfo> getDispatched() {
        return DISPATCHED;
    }

    public static void clear() {
        DISPATCHED.clear();
    }
}
