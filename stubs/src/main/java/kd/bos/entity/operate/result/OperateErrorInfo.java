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

    private Integer dataEntityIndex;

    /** The place in the batch of the data entity that the message is about, if a validator gave one. */
    public Integer getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(Integer dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    /** The level's name (Error, Warning, FatalError...). */
    public String getErrorLevel() {
        return getLevel() == null ? null : getLevel().name();
    }
}
