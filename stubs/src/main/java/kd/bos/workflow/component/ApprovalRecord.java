// Stand-in for the host platform: the approval record control; it shows the workflow records of a bill.
package kd.bos.workflow.component;

import java.util.Map;

import kd.bos.form.control.Control;

public class ApprovalRecord extends Control implements IApprovalRecord {
    @Override
    public void setParameters(Map<String, Object> parameters) {
        record("parameters", parameters);
    }

    public void setBusinessKey(String businessKey) {
        record("businessKey", businessKey);
    }

    @Override
    public void setData(java.util.List<Map<String, Object>> data) {
        record("data", data);
    }

    @Override
    public void setShareParams(Map<String, Object> shareParams) {
        record("shareParams", shareParams);
    }
}
