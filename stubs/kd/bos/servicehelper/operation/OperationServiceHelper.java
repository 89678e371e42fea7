package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.OperationServiceImpl;

/** Stand-in for the host platform's OperationServiceHelper: runs an entity operation on stored records by pk. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entityNumber, Object[] pks, OperateOption option) {
        return new OperationServiceImpl().localInvokeOperation(operateKey, entityNumber, pks, option);
    }
}
