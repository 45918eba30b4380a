// Stand-in for the host platform: what a plug-in sets on an approval record control.
package kd.bos.workflow.component;

import java.util.List;
import java.util.Map;

public interface IApprovalRecord {
    void setParameters(Map<String, Object> parameters);

    void setData(List<Map<String, Object>> data);

    void setShareParams(Map<String, Object> shareParams);
}
