// Stand-in for the host platform: the workflow engine's answers about bills. No engine runs here: it answers
// what tests or the runner recorded for a bill id, and nothing otherwise.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.api.BizProcessStatus;

public final class WorkflowServiceHelper {
    private static final Map<String, List<BizProcessStatus>> STATUS = new ConcurrentHashMap<>();
    private static final Map<String, List<Map<String, Object>>> RECORDS = new ConcurrentHashMap<>();

    private WorkflowServiceHelper() {
    }

    /** Current workflow nodes of each bill id that has any. */
    public static Map<String, List<BizProcessStatus>> getBizProcessStatus(String[] businessKeys) {
        Map<String, List<BizProcessStatus>> result = new HashMap<>();
        for (String key : businessKeys) {
            List<BizProcessStatus> list = STATUS.get(key);
            if (list != null) {
                result.put(key, new ArrayList<>(list));
            }
        }
        return result;
    }

    /** The approval records of a bill, oldest first; empty when it has none. */
    public static List<Map<String, Object>> getProcessWindowRecords(String businessKey) {
        List<Map<String, Object>> list = RECORDS.get(businessKey);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    private static final Map<String, List<kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup>> GROUPS = new ConcurrentHashMap<>();

    /** The approval steps of a bill including coordinated ones, in order; empty when it has none. */
    public static List<kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup> getAllApprovalRecordInclCoordinate(String businessKey) {
        List<kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup> list = GROUPS.get(businessKey);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Records a bill's approval steps (for tests and the runner). */
    public static void putApprovalRecordGroups(String businessKey, List<kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup> groups) {
        GROUPS.put(businessKey, groups);
    }

    /** Records a bill's workflow state (for tests and the runner). */
    public static void putProcess(String businessKey, List<BizProcessStatus> status, List<Map<String, Object>> records) {
        if (status != null) {
            STATUS.put(businessKey, status);
        }
        if (records != null) {
            RECORDS.put(businessKey, records);
        }
    }

    public static void clear() {
        STATUS.clear();
        GROUPS.clear();
        RECORDS.clear();
    }

    /** All approval records of a bill, oldest first; empty when it has none. */
    public static List<Map<String, Object>> getAllApprovalRecord(String businessKey) {
        return getProcessWindowRecords(businessKey);
    }

    /** Whether the bill is in a workflow: true when a workflow state was recorded for it. */
    public static boolean inProcess(String businessKey) {
        return STATUS.containsKey(businessKey);
    }

    /** The fields an approver may change at the task's node; no workflow runs here, so none. */
    public static List<Map<String, String>> getAuditAllowModifiedFields(Long taskId, String showType) {
        return new ArrayList<>();
    }
}
