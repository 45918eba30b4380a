// Stand-in for the host platform: the operation service; the result comes back in its serialized form (see DataEntitySerializer).
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

public interface OperationService {

    String invokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option);

    String invokeOperation(String operationKey, String entityNumber, Object[] ids, OperateOption option);
}
