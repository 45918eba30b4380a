// Stand-in for the host platform: the thread pools of the finance apps, by task kind.
package kd.bos.ext.fi.thread;

public enum TaskType {
    ER_INVOICE_TASK,
    ER_LOG_TASK,
    ER_LOWFREQUENCYTASK_TASK,
    ER_REPORT_QUERY,
    ER_TRIP_CHECKING_TASK,
    ER_TRIP_TASK,
    ER_WORK_TASK
}
