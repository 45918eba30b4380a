// Stand-in for the host platform: one message of an operation, about one data entity.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    String getMessage();

    String getTitle();

    Object getPkValue();

    ErrorLevel getLevel();

    String getErrorCode();
}
