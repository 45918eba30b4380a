// Stand-in for the host platform: the application log service, keeping the logs added (the runner prints them).
package kd.bos.log.api;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppLogs implements ILogService {
    private static final List<AppLogInfo> KEPT = new CopyOnWriteArrayList<>();

    @Override
    public void addBatchLog(List<AppLogInfo> logs) {
        KEPT.addAll(logs);
    }

    @Override
    public void addLog(AppLogInfo log) {
        KEPT.add(log);
    }

    /** The logs added so far. */
    public static List<AppLogInfo> kept() {
        return KEPT;
    }

    public static void clear() {
        KEPT.clear();
    }
}
