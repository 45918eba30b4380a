// Stand-in for the host platform: what all validators of an operation found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();
    private String message;

    public void addValidateError(String validatorKey, ValidateResult result) {
        result.setValidatorKey(validatorKey);
        validateErrors.add(result);
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public boolean isSuccess() {
        for (ValidateResult r : validateErrors) {
            if (!r.isSuccess()) {
                return false;
            }
        }
        return true;
    }

    public List<IOperateInfo> getAllErrorInfo() {
        List<IOperateInfo> all = new ArrayList<>();
        for (ValidateResult r : validateErrors) {
            for (OperateErrorInfo e : r.getAllErrorInfo()) {
                all.add(e);
            }
        }
        return all;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
