/*
 * Computes the cash payout for these reimbursement bills and reads the stored cash amount.
 * calcPayAmount reuses the loan bill payout rule and then subtracts the approved write-off
 * amounts. getPayAmountNow only reads the header field.
 */
package kd.fi.er.business.domain.amount.imp;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.domain.amount.IBillAmountService;
import kd.fi.er.business.domain.amount.IReimurseBillAmountSevice;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.common.field.writeoffmoney.DailyReimburseWriteOffFields;
import kd.fi.er.common.field.writeoffmoney.WriteOffFields;

/**
 * 日常报销单、对公报销单金额：付现金额为费用明细核定金额（本位币）减冲借款金额（本位币），
 * 再按借款单的规则扣除代扣代缴税额。
 */
public class DailyReimBillAmountServiceImp implements IBillAmountService, IReimurseBillAmountSevice {

    @Override
    public BigDecimal calcPayAmount(DynamicObject dataEntity) {
        WriteOffFields fields = DailyReimburseWriteOffFields.getInstance();
        // 核定金额减代扣代缴税额
        BigDecimal payAmount = new DailyLoanBillAmountServiceImp().calcPayAmount(dataEntity);
        // 冲借款
        if (dataEntity.containsProperty(fields.loanClearKey)) {
            // The subtraction is skipped when the bill type has no loan write-off entry. Example:
            // a loan-rule payout of 1000 with write-off lines of 300 and 200 gives 500.
            payAmount = payAmount.subtract(AmountUtils.getEntryAmount(dataEntity.getDynamicObjectCollection(fields.loanClearKey), fields.checkAmtKey));
        }
        return payAmount;
    }

    @Override
    public BigDecimal getPayAmountNow(DynamicObject dataEntity) {
        // This reads the stored header value and does not recompute it, so it can differ from
        // calcPayAmount.
        return dataEntity.getBigDecimal(DailyReimburseWriteOffFields.getInstance().encashAmtKey);
    }
}
