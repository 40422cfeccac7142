package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in of the host platform's operation service: runs a form's "save" or "delete" with one
 * plug-in, in one transaction; when the plug-in throws or cancels, nothing of it is stored.
 */
public class OperationServiceHelper {

    public static OperationResult execute(AbstractOperationServicePlugIn plugIn, String operationKey,
        MainEntityType type, OperateOption option, DynamicObject... dataEntities) {
        OperationResult result = new OperationResult();
        plugIn.initialize(type, option, result);
        BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(operationKey, dataEntities);
        Map<String, Map<Long, DynamicObject>> snapshot = DataStore.snapshot();
        try {
            plugIn.beginOperationTransaction(args);
        } catch (RuntimeException exc) {
            DataStore.restore(snapshot);
            throw exc;
        }
        if (args.isCancelOperation()) {
            DataStore.restore(snapshot);
            return result;
        }
        if ("delete".equals(operationKey)) {
            DeleteServiceHelper.delete(type, Arrays.stream(args.getDataEntities()).map(DynamicObject::getPkValue).toArray());
        } else {
            SaveServiceHelper.save(args.getDataEntities());
        }
        plugIn.afterExecuteOperationTransaction(new AfterOperationArgs());
        return result;
    }
}
