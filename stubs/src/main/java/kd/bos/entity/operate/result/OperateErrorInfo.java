// Stand-in for the host platform: an error (or warning) message of an operation about one data entity.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo extends OperateInfo {
    public OperateErrorInfo() {
        setLevel(ErrorLevel.Error);
    }

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue) {
        setErrorCode(errorCode);
        setLevel(level);
        setPkValue(pkValue);
    }

    /** The level's name (Error, Warning, FatalError...). */
    public String getErrorLevel() {
        return getLevel() == null ? null : getLevel().name();
    }
}
