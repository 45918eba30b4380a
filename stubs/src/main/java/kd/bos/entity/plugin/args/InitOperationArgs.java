// Stand-in for the host platform: an operation is being set up.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class InitOperationArgs extends OperationArgs {
    public InitOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
