package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the host platform: what every operation event carries: the operation key, the
 * bills and the valid bills.
 */
public class OperationArgs {
    private final String operationKey;
    private final List<ExtendedDataEntity> validExtDataEntities;
    public boolean cancel;
    private String cancelMessage;

    public OperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
        this.operationKey = operationKey;
        this.validExtDataEntities = validExtDataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return validExtDataEntities.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }

    public List<ExtendedDataEntity> getSelectedRows() {
        return new ArrayList<>(validExtDataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setCancelOperation(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
