package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * Stand-in of the host platform's operation plug-in base: the host hands it the form's type, the
 * options and the result before it runs the operation.
 */
public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;

    protected OperateOption operateOption;

    private OperationResult operationResult;

    public void initialize(MainEntityType billEntityType, OperateOption operateOption, OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operateOption = operateOption;
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
