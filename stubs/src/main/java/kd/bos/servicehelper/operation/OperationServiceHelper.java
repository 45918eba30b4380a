// Stand-in for the host platform: runs an entity's operation on bills, through its operation plug-ins and validators.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.stub.runner.OperationService;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return OperationService.execute(operationKey, entityNumber, dataEntities, option);
    }

    /** The bills are read from the store by id; an id not stored is an error of the result, which then fails. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>();
        List<Object> missing = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject b = MemoryStore.get(entityNumber, id);
            if (b != null) {
                bills.add(b);
            } else {
                missing.add(id);
            }
        }
        OperationResult result = executeOperate(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
        for (Object id : missing) {
            OperateErrorInfo info = new OperateErrorInfo(null, ErrorLevel.Error, id);
            info.setMessage("The data does not exist or has been deleted: " + id);
            result.addErrorInfo(info);
            result.setSuccess(false);
            result.setMessage(result.getMessage() == null ? info.getMessage() : result.getMessage());
        }
        return result;
    }
}
