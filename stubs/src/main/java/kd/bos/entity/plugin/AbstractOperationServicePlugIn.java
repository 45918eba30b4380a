// Stand-in for the host platform: the base of an operation plug-in; the operation service calls its steps in order.
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    /** The operation's settings: at least "key" (operation key) and "type" (operation type). */
    protected Map<String, Object> operateMeta;
    protected MainEntityType billEntityType;
    protected OperationResult operationResult;
    private OperateOption option = OperateOption.create();

    /** Called by the operation service before the steps. */
    public void setContext(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option,
            OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
        this.option = option == null ? OperateOption.create() : option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void initialize(InitOperationArgs e) {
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

    public void rollbackOperation(RollbackOperationArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
