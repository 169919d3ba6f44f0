package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the host platform: the event args of one step of an operation.
 */
public class BeginOperationTransactionArgs extends OperationArgs {
    public BeginOperationTransactionArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        super(operationKey, validExtDataEntities);
    }
}
