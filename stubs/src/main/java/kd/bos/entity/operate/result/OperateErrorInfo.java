package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Stand-in of the host platform's error of one record of an operation.
 */
public class OperateErrorInfo {

    private String message;

    private ErrorLevel level;

    private int dataEntityIndex;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }
}
