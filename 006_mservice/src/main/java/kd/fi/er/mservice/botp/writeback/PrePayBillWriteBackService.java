/*
 * Handles write-back for a prepayment bill by reusing the daily loan bill behaviour and adding two
 * header fields, wbsrcbilltype and wbsrcbillid, to the loaded field list. After saving, the bills
 * are sent through the local "wbsourcebill" operation. Success only logs, while failure records an
 * error under the first bill's id and throws a business exception holding the JSON of the
 * operation result.
 */
package kd.fi.er.mservice.botp.writeback;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;

public class PrePayBillWriteBackService extends DailyLoanBillWriteBackService {

    private static Log logger = LogFactory.getLog(ApplyPayBillWriteBackService.class);

    @Override
    public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
        Object[] pKids = Arrays.stream(sourceBills).map(v -> v.getPkValue()).toArray(Object[]::new);
        logger.info("出纳集成,预付单反写合同付款条目开始,预付单ids:" + Arrays.toString(pKids));
        OperateOption option = OperateOption.create();
        // The option is filled from the bills before the operation runs, as the daily loan bill
        // does.
        this.setVariables(option, sourceBills);
        OperationResult operationResult = ErOperationServiceHelper.localInvokeOperation("wbsourcebill", sourceBills, option);
        if (operationResult.isSuccess()) {
            logger.info("出纳集成,预付单反写合同付款条目成功!");
            logger.info("出纳集成,预付单反写合同付款条目结束!");
            return;
        }
        // Only the first bill's id keys the error, even when several bills failed together.
        addErrorCode(String.valueOf(pKids[0]),
            String.format(ResManager.loadKDString("上游单据%1$s反写失败。", "AbstractWriteBackServcie_2", "fi-er-mservice", new Object[0]), pKids[0]));
        ValidateResultCollection validateResult = operationResult.getValidateResult();
        logger.info("出纳集成,预付单反写合同付款条目失败,原因:" + validateResult.getMessage());
        String msg = ResManager.loadKDString("出纳集成，反写上游单据失败：%1$s。", "PublicReimBillWriteBackService_0", "fi-er-mservice", new Object[0]);
        throw new KDBizException(String.format(msg, SerializationUtils.toJsonString(operationResult)));
    }

    @Override
    public String getSelectFileds() {
        // The prepayment fields come first, followed by the daily loan list, which already ends
        // with its own parent's fields.
        Character split = ',';
        StringBuilder sb = new StringBuilder();
        sb.append("wbsrcbilltype").append(split);
        sb.append("wbsrcbillid").append(split);
        sb.append(super.getSelectFileds());
        return sb.toString();
    }

    @Override
    public boolean needOverrideAfterSaveWriteBackResult() {
        return true;
    }
}
