package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * Stand-in for the host platform: the base of an operation plug-in. The host calls the events in
 * the order they are declared here.
 */
public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected Map<String, Object> operateMeta;
    protected OperationResult operationResult;
    private OperateOption option;

    public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
        this.option = option;
    }

    /** Called by the host with the result the operation reports. */
    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
