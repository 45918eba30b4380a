// Stand-in for the host platform: the kinds of scheduler jobs.
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
