/*
 * Applies cashier payment results to loan and reimbursement bills. writeBack finds the
 * accountentry row matching the downstream entry. It shifts that row's paid and unpaid amounts by
 * the signed amount of the operation. writeBackBillAmount then re-totals all rows to set
 * billstatus. A write-back record saved at the end lets checkCanWriteBack skip the same target,
 * entry and record on a later call.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.refund.RefundEntryInfo;
import kd.fi.er.common.integrationenum.CasWriteBackOperateEnum;
import kd.fi.er.mservice.param.ErRefundEntryInfo;

/**
 * 借款单、报销单反写：付款结果按收款信息分录（accountentry）逐行累计已付金额（accpayedamount）与未付金额
 * （accnotpayamount），再由分录合计刷新表头金额和单据状态（未付为 0 时已付款 G，否则等待付款 F）。
 * <p>
 * 付款（payOrSync）加上付款单分录的实付金额（e_actamt），取消付款减去；退款、退票减去退款金额，取消退款、取消退票加回。
 * 只做校验的操作不改源单。
 */
public class LoanAndReimBillWriteBackService extends AbstractWriteBackServcie {

    private static Log logger = LogFactory.getLog(LoanAndReimBillWriteBackService.class);

    /**
     * Order matters here. A row that is not found fails before the validate-only exit. Nothing
     * changes before the duplicate check. The row is updated before the header totals are read,
     * and the record is saved last.
     */
    @Override
    protected boolean writeBack(DynamicObject sourceBill, Object tarBillEntryInfo, Object targetPkId) {
        String operate = getOperateName();
        Object srcEntryPk = getEntryId(tarBillEntryInfo);
        DynamicObjectCollection accountentry = sourceBill.getDynamicObjectCollection("accountentry");
        DynamicObject accountRow = null;
        for (DynamicObject row : accountentry) {
            // Both keys are compared as strings, so a Long pk matches a String pk. A null entry id
            // matches no row and ends in the error below.
            if (srcEntryPk != null && Objects.equals(String.valueOf(row.getPkValue()), String.valueOf(srcEntryPk))) {
                accountRow = row;
                break;
            }
        }
        if (accountRow == null) {
            addErrorCode(String.valueOf(targetPkId), ResManager.loadKDString("未找到源单，或传递参数对应的下游分录不正确。",
                    "AbstractWriteBackServcie_0", "fi-er-mservice", new Object[0]));
            return false;
        }
        if (isOnlyValidate()) {
            return true;
        }

        String billType = getBillType(tarBillEntryInfo);
        // The target pk must be numeric text, or Long.valueOf throws NumberFormatException.
        Long targetPk = targetPkId == null ? null : Long.valueOf(targetPkId.toString());
        Object recId = getRecId(tarBillEntryInfo);
        if (!checkCanWriteBack(billType, targetPk, srcEntryPk, recId)) {
            logger.info("出纳集成,已经反写过，不再反写，目标单：{}，源分录：{}", targetPkId, srcEntryPk);
            // A refused write-back still reports success, and the bill is left as it was.
            return true;
        }

        BigDecimal amount = getWriteBackAmount(tarBillEntryInfo);
        // Example of a cancelled payment of 300 on a row with paid 1000 and unpaid 0: the amount
        // becomes -300, so the row ends with paid 700 and unpaid 300, and the bill goes to F.
        if (isCancePay(sourceBill.getDynamicObjectType().getName(), sourceBill, targetPkId)
                || CasWriteBackOperateEnum.REFUND.getValue().equals(operate)
                || CasWriteBackOperateEnum.RENOTE.getValue().equals(operate)) {
            amount = amount.negate();
        }
        // Null amounts count as zero, so a fresh row starts from 0.
        BigDecimal payed = nvl(accountRow.getBigDecimal("accpayedamount")).add(amount);
        BigDecimal notPay = nvl(accountRow.getBigDecimal("accnotpayamount")).subtract(amount);
        accountRow.set("accpayedamount", payed);
        accountRow.set("accnotpayamount", notPay);
        writeBackBillAmount(sourceBill, amount, accountentry);
        saveWriteBackRecord(billType, targetPk, srcEntryPk, recId);
        return true;
    }

    /** 本次反写金额：退款退票分录为退款金额，付款单分录为实付金额（e_actamt）。 */
    private BigDecimal getWriteBackAmount(Object tarBillEntryInfo) {
        if (tarBillEntryInfo instanceof ErRefundEntryInfo) {
            RefundEntryInfo refundEntry = ((ErRefundEntryInfo) tarBillEntryInfo).getRefundEntryInfo();
            return nvl(refundEntry.getEntryRefundedAmt());
        }
        Object amount = null;
        if (tarBillEntryInfo instanceof DynamicObject) {
            amount = ((DynamicObject) tarBillEntryInfo).get("e_actamt");
        } else if (tarBillEntryInfo instanceof Map) {
            amount = ((Map<?, ?>) tarBillEntryInfo).get("e_actamt");
        }
        // toString then BigDecimal accepts any numeric type the entry holds. Text that is not
        // numeric throws.
        return amount == null ? BigDecimal.ZERO : new BigDecimal(amount.toString());
    }

    private static BigDecimal nvl(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    /**
     * 分录已按本次金额更新后，按分录合计刷新单据状态：未付合计不大于 0 为已付款（G），否则等待付款（F）。
     * 各单据的表头金额字段由子类写。
     */
    public void writeBackBillAmount(DynamicObject sourceBill, BigDecimal amount, DynamicObjectCollection collection) {
        Map<String, BigDecimal> total = getTotalPayedAndNotPayAmount(collection);
        // Unpaid totals below zero also give G. An empty entry collection totals 0, which also
        // gives G.
        sourceBill.set("billstatus", total.get("notpayamount").compareTo(BigDecimal.ZERO) <= 0 ? "G" : "F");
    }

    /** 收款信息分录的已付合计（payedamount）与未付合计（notpayamount）。 */
    protected Map<String, BigDecimal> getTotalPayedAndNotPayAmount(DynamicObjectCollection collection) {
        BigDecimal payed = BigDecimal.ZERO;
        BigDecimal notPay = BigDecimal.ZERO;
        for (DynamicObject row : collection) {
            payed = payed.add(nvl(row.getBigDecimal("accpayedamount")));
            notPay = notPay.add(nvl(row.getBigDecimal("accnotpayamount")));
        }
        Map<String, BigDecimal> result = new HashMap<>(2);
        result.put("payedamount", payed);
        result.put("notpayamount", notPay);
        return result;
    }

    /** 是否取消付款操作。 */
    protected boolean isCancePay(String srcEntityName, DynamicObject srcBill, Object targetPk) {
        // Only the operation name decides this here. The source bill arguments are there for
        // overriding classes.
        return CasWriteBackOperateEnum.CANCELPAY.getValue().equals(getOperateName());
    }

    @Override
    public String getSelectFileds() {
        // These are the fields writeBack and writeBackBillAmount read or set on the source bill.
        return "id,billno,billstatus,modifytime,accountentry.id,accountentry.accpayedamount,accountentry.accnotpayamount";
    }
}
