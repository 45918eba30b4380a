/*
 * Writes cashier payment results back to a daily loan bill, building on the shared loan and
 * reimbursement write-back service. After the parent's amount write-back, the paid and unpaid
 * totals computed from the target collection are copied onto the loan bill, and the balance is set
 * equal to the paid amount. Extra header fields are added to the select list so they are loaded
 * before writing. After saving, the bills are run through the local "wbsourcebill" operation, and
 * a failure records an error and raises a business exception.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.operation.ErOperationServiceHelper;

/**
 * 日常借款单反写
 *
 */
public class DailyLoanBillWriteBackService extends LoanAndReimBillWriteBackService {

    private static Log logger = LogFactory.getLog(DailyLoanBillWriteBackService.class);

    @Override
    public void writeBackBillAmount(DynamicObject sourceBill, BigDecimal amount, DynamicObjectCollection collection) {
        super.writeBackBillAmount(sourceBill, amount, collection);
        // Only the "payedamount" and "notpayamount" keys are read from this map. The paid value
        // feeds both payamount and balanceamount, so the loan's balance tracks what has actually
        // been paid.
        Map<String, BigDecimal> result = getTotalPayedAndNotPayAmount(collection);
        sourceBill.set("payamount", result.get("payedamount"));
        sourceBill.set("balanceamount", result.get("payedamount"));
        sourceBill.set("notpayamount", result.get("notpayamount"));
    }

    @Override
    public String getSelectFileds() {
        // Each of the bill's own fields ends with a comma, so the parent's list can be appended
        // directly, e.g. "...,approveamount," followed by the parent's fields.
        Character split = ',';
        StringBuilder sb = new StringBuilder();
        sb.append("balanceamount").append(split);
        sb.append("repaymentdate").append(split);
        sb.append("bizdate").append(split);
        sb.append("company").append(split);
        sb.append("payamount").append(split);
        sb.append("approveamount").append(split);
        sb.append(super.getSelectFileds());
        return sb.toString();
    }

    @Override
    protected boolean isCancePay(String srcEntityName, DynamicObject srcBill, Object targetPk) {
        // Keeps the parent's cancel-pay decision unchanged.
        return super.isCancePay(srcEntityName, srcBill, targetPk);
    }

    @Override
    public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
        // The bill keys are collected once, for the log line and as the key of any error.
        Object[] pKids = Arrays.stream(sourceBills).map(v -> v.getPkValue()).toArray(Object[]::new);
        logger.info("出纳集成借款单反写立项单条目开始,借款单ids:" + Arrays.toString(pKids));
        OperateOption option = OperateOption.create();
        this.setVariables(option, sourceBills);
        OperationResult operationResult = ErOperationServiceHelper.localInvokeOperation("wbsourcebill", sourceBills, option);
        // On success the method only logs and returns, leaving the saved bills as they are.
        if (operationResult.isSuccess()) {
            logger.info("出纳集成,借款单反写立项单条目成功!");
            logger.info("出纳集成,借款单反写立项单条目结束!");
            return;
        }
        // The error is keyed by the first bill's id only, even when several bills were passed in.
        addErrorCode(String.valueOf(pKids[0]),
            String.format(ResManager.loadKDString("上游单据%1$s反写失败。", "AbstractWriteBackServcie_2", "fi-er-mservice", new Object[0]), pKids[0]));
        ValidateResultCollection validateResult = operationResult.getValidateResult();
        logger.info("出纳集成,借款单反写立项单条目失败,原因:" + validateResult.getMessage());
        String msg = ResManager.loadKDString("出纳集成，反写上游单据失败：%1$s。", "PublicReimBillWriteBackService_0", "fi-er-mservice", new Object[0]);
        // The whole operation result is serialised to JSON inside the message, so the caller gets
        // every validation detail.
        throw new KDBizException(String.format(msg, SerializationUtils.toJsonString(operationResult)));
    }

    @Override
    public boolean needOverrideAfterSaveWriteBackResult() {
        // Reports that afterSaveWriteBackResult is overridden in this class.
        return true;
    }

    @Override
    List<String> billHeadLogFileds() {
        // These are the header fields logged for the loan bill: its status and the three amounts
        // that writeBackBillAmount rewrites.
        List list = new ArrayList<>(4);
        list.add("billstatus");
        list.add("payamount");
        list.add("notpayamount");
        list.add("balanceamount");
        return list;
    }
}
