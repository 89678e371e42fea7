package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

/** Stand-in for the host platform's ValidationErrorInfo: a validation error at a record and row. */
public class ValidationErrorInfo extends OperateErrorInfo {
    private int dataEntityIndex;
    private int rowIndex;

    public ValidationErrorInfo() {
    }

    /**
     * This stub does not store the entry key argument, so no getter returns it.
     */
    public ValidationErrorInfo(String entryKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        setPkValue(pkValue);
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        setErrorCode(errorCode);
        setTitle(title);
        setMessage(message);
        setLevel(level);
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }
}
