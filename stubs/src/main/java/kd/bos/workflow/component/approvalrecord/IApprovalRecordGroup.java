// Stand-in for the host platform: one step of a bill's approval record (its decision type and approvers).
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {
    String getGroupDecisionType();

    List<IApprovalRecordItem> getChildren();
}
