// Stand-in for the host platform: one approver's record in an approval step.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {
    Long getUserId();
}
