/*
 * When a public reimbursement bill writes back to its upstream contract payment entries, runs the
 * wbsourcebill operation locally on the source bills. On failure it logs every error message,
 * records an error code keyed to the first bill's id and throws a business exception carrying the
 * serialized operation result. The option goes through the inherited setVariables together with
 * the bills before the operation is invoked, so that step must come first.
 */
package kd.fi.er.mservice.botp.writeback;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description: 对公报销单作为上游单据反写合同付款条目
 */
@SdkDeprecated
public class PublicReimBillWriteBackService extends DailyReimBillWriteBackService {
    private static Log logger = LogFactory.getLog(PublicReimBillWriteBackService.class);

    @Override
    public String getSelectFileds() {
        return super.getSelectFileds();
    }

    @Override
    public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
        logger.info("出纳集成,对公开始反写合同付款条目： {}" , Thread.currentThread().getId());
        //反写上游合同条目
        OperateOption operateOption = OperateOption.create();
        this.setVariables(operateOption, sourceBills);
        // The operation result decides the path: success logs and returns, anything else falls
        // through to the failure handling below.
        OperationResult operationResult = ErOperationServiceHelper.localInvokeOperation("wbsourcebill", sourceBills, operateOption);
        if (operationResult.isSuccess()) {
            logger.info("出纳集成,对公开始反写合同付款条目已完成" );
            logger.info("对公反写执行完成");
            return;
        }
        ValidateResultCollection validateResult = operationResult.getValidateResult();
        logger.info("出纳集成,对公报销单反写合同付款条目失败,原因:" + validateResult.getMessage());
        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
        StringBuilder stringBuffer = new StringBuilder();
        // Joins every error or validation message, one per line, for the detailed log entry.
        allErrorOrValidateInfo.forEach(error -> {
            stringBuffer.append(error.getMessage()).append("\n");
        });
        logger.info("出纳集成,对公报销单反写合同付款条目失败,详细原因:" + stringBuffer);

        // Reads sourceBills[0], so at least one bill is expected; with several bills the error is
        // recorded only against the first id.
        this.addErrorCode(String.valueOf(sourceBills[0].getLong("id")), String.format(ResManager.loadKDString("上游单据%1$s反写失败。", "AbstractWriteBackServcie_2", "fi-er-mservice", new Object[0]), sourceBills[0].getLong("id")));
        String msg = ResManager.loadKDString("出纳集成，反写上游单据失败：%1$s。", "PublicReimBillWriteBackService_0", "fi-er-mservice", new Object[0]);
        throw new KDBizException(String.format(msg, SerializationUtils.toJsonString(operationResult)));
    }

    /**
     * Always true for this subclass.
     */
    @Override
    public boolean needOverrideAfterSaveWriteBackResult() {
        return true;
    }
}
