// Stand-in for the host platform: what one validator found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private Boolean success;
    private String message;
    private String validatorKey;

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void setAllErrorInfo(List<OperateErrorInfo> allErrorInfo) {
        this.allErrorInfo = allErrorInfo == null ? new ArrayList<>() : allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    /** Set explicitly, or else: no message of level Error or above. */
    public boolean isSuccess() {
        if (success != null) {
            return success;
        }
        for (OperateErrorInfo e : allErrorInfo) {
            if (e.getLevel() == ErrorLevel.Error || e.getLevel() == ErrorLevel.FatalError) {
                return false;
            }
        }
        return true;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }
}
