// Stand-in for the host platform: runs operations in this process through the operation service helper.
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationServiceImpl implements OperationService {

    @Override
    public String invokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        String entityNumber = dataEntities.length == 0 ? null : dataEntities[0].getDataEntityType().getName();
        return DataEntitySerializer.serializerToString(
                OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option), null);
    }

    @Override
    public String invokeOperation(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        return DataEntitySerializer.serializerToString(
                OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option), null);
    }
}
