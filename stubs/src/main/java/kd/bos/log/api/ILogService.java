// Stand-in for the host platform: the application log service.
package kd.bos.log.api;

import java.util.List;

public interface ILogService {
    void addBatchLog(List<AppLogInfo> logs);

    void addLog(AppLogInfo log);
}
