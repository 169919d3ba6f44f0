package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;

/**
 * Stand-in for the host platform: runs an operation the way the host does (see kd.bos.host.Host).
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Host.executeOperate(operationKey, entityNumber, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        return Host.executeOperate(operationKey, entityNumber, ids, option);
    }
}
