/*
 * Runs platform operations and turns any failed result into a KDBizException that carries a
 * readable message. Each public execution method throws on failure, so a returned result is always
 * a successful one. execOperate goes through the inherited helper. The localInvokeOperation
 * overloads run OperationServiceImpl in the current process and deserialize its string reply into
 * an OperationResult. decodeErrorMsg chooses between a single message and a batch message.
 */
package kd.fi.er.business.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.service.operation.OperationService;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

public class ErOperationServiceHelper extends OperationServiceHelper {
    
    @SdkDeprecated
    public static OperationResult execOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        // Delegates to the platform helper and adds only the throw-on-failure step.
        OperationResult operationResult = OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
        if (!operationResult.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(operationResult));
        }
        return operationResult;

    }

    public static String decodeErrorMsg(OperationResult operationResult) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        // Counts error rows plus successful rows to decide whether this was a batch. For example,
        // 1 error and 2 successes give 3, a batch; 1 error and no successes give the single-row
        // path.
        int size = errorInfos.size() + operationResult.getSuccessPkIds().size();
        String errMsg;
        if (size > 1) {//批量时错误提示
            errMsg = decodeMultiErrorMsg(operationResult);
        } else if (!errorInfos.isEmpty()) {

            // The cast requires the first info to be an OperateErrorInfo.
            OperateErrorInfo errorInfo = (OperateErrorInfo) errorInfos.get(0);
            errMsg = errorInfo.getMessage();
        } else {
            // With no error infos and at most one row, this falls back to the overall result
            // message.
            errMsg = operationResult.getMessage();

        }
        return errMsg;
    }

    public static String decodeMultiErrorMsg(OperationResult operationResult) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        //批量时错误提示
        StringBuilder buf = new StringBuilder();
        int len = errorInfos.size();
        // Keeps at most the first five messages, each ending in a newline; 8 errors give 5 lines.
        // With no error infos, the message is an empty string.
        for(int i = 0; i < 5 && i < len; i++) {
            buf.append(errorInfos.get(i).getMessage()).append("\n");
        }

        return buf.toString();

    }

    public static OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        // A new service instance is made for each call, and the operation runs in the current
        // process.
        OperationService operationService = new OperationServiceImpl();
        String result = operationService.invokeOperation(operationKey, dataEntities, option);
        // The service replies with a serialized string, which is turned back into an
        // OperationResult using the ORM type of that class.
        OperationResult operationResult = (OperationResult) DataEntitySerializer.deSerializerFromString(result, OrmUtils.getDataEntityType(OperationResult.class));
        if (!operationResult.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(operationResult));
        }
        return operationResult;

    }

    /**
     * Same flow as the overload above, but the rows are chosen by entity number and primary keys
     * instead of loaded objects.
     */
    public static OperationResult localInvokeOperation(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        OperationService operationService = new OperationServiceImpl();
        String result = operationService.invokeOperation(operationKey, entityNumber, ids, option);
        OperationResult operationResult = (OperationResult) DataEntitySerializer.deSerializerFromString(result, OrmUtils.getDataEntityType(OperationResult.class));
        if (!operationResult.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(operationResult));
        }
        return operationResult;

    }

}
