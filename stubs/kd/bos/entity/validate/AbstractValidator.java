package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * Stand-in for the host platform: a check run on the bills of an operation before it takes effect.
 */
public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    private String operateKey;
    private String operationName;
    private OperateOption option = OperateOption.create();
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public abstract void validate();

    /** Called by the host before validate; the operation's name is its key (no operation metadata here). */
    public void setContext(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.operationName = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public void initialize() {
    }

    public void initializeConfiguration() {
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        errors.add(new ValidationErrorInfo(dataEntity.getBillNo(), dataEntity.getBillPkId(),
                dataEntity.getDataEntityIndex(), dataEntity.getRowIndex(), getClass().getSimpleName(), operationName,
                message, level));
    }

    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }
}
