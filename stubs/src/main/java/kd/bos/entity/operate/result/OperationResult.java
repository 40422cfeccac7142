package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host platform's operation result: the errors reported.
 */
public class OperationResult {

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        allErrorInfo.add(errorInfo);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
