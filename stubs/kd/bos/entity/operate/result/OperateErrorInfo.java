package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** Stand-in for the host platform's OperateErrorInfo: an error about one record of an operation. */
public class OperateErrorInfo extends OperateInfo {
    public void setErrorLevel(String level) {
        setLevel(ErrorLevel.valueOf(level));
    }
}
