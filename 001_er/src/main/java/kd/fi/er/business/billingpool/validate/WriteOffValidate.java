/*
 * Validates one invoice write-off and takes the invoice's sign into account. A zero reimbursement
 * amount is always rejected. After that, the sign of totalAmt decides which direction counts as
 * overshooting. Forward, balance plus exec must stay on the invoice's side of zero. Reverse, it
 * must not pass the total. When excess reimbursement is allowed, only the amount checks are
 * skipped; the zero check still applies.
 */
package kd.fi.er.business.billingpool.validate;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.billingpool.model.BillingWrtieBackArgs;
import kd.fi.er.business.billingpool.service.WriteOffBillingInfo;

public class WriteOffValidate implements IBillingValidate {
    private static Log logger = LogFactory.getLog(WriteOffValidate.class);

    // 待验证目标单据信息
    private WriteOffBillingInfo writeOffInfo = null;

    public WriteOffValidate(WriteOffBillingInfo writeOffInfo) {
        this.writeOffInfo = writeOffInfo;
    }

    @Override
    public void doValidate() {
        Object dataEntity = writeOffInfo.getDataEntity();

        if (dataEntity instanceof DynamicObject) {
            BillingWrtieBackArgs writeOffArgs = writeOffInfo.getWriteOffArgs();
            // 币别与报销币别不一致时仅记录日志
            if (!Objects.equals(writeOffInfo.getCurrency(), writeOffArgs.getCurrency())) {
                logger.info("writeOffInfo.getCurrency(): {}, writeOffInfo.getWriteOffArgs().getCurrency():{}",
                        writeOffInfo.getCurrency(), writeOffArgs.getCurrency());
            }
            // 发票本次报销金额不能为零
            if (BigDecimal.ZERO.compareTo(writeOffArgs.getPoolreimburseamount()) == 0) {
                throw new KDBizException(ResManager.loadKDString("发票(%s)请填写本次报销金额。", "billingpool_amountzerovalidate", "fi-er-business",
                        new Object[] {((DynamicObject)dataEntity).get("invoiceno")}));
            }
            BigDecimal balanceAmt = writeOffInfo.getBalanceAmt();
            BigDecimal execAmount = writeOffInfo.getExecAmount();
            BigDecimal totalAmt = writeOffInfo.getTotalAmt();
            boolean positive = false;
            // A total of zero counts as positive.
            if (totalAmt.compareTo(BigDecimal.ZERO) >= 0) {
                positive = true;
            }

            if (writeOffInfo.isForward()) {
                // Positive example: balance 50 and exec -60 give -10, which is below zero, so it
                // throws. Negative example: total -100, balance -100 and exec 120 give 20, which
                // is above zero, so it throws.
                if (!writeOffArgs.isExcessreim() && ((positive && balanceAmt.add(execAmount).compareTo(BigDecimal.ZERO) < 0)
                        || (!positive && balanceAmt.add(execAmount).compareTo(BigDecimal.ZERO) > 0))) {
                    logger.error("balanceAmt:{},execAmount:{}", balanceAmt, execAmount);
                    throw new KDBizException(ResManager.loadKDString("发票(%s)本次报销金额超出可用金额。", "billingpool_validate", "fi-er-business", new Object[] {
                            ((DynamicObject)dataEntity).get("invoiceno")
                    }));
                }
            } else {
                // 反下推金额验证
                if (!writeOffArgs.isExcessreim() && ((positive && balanceAmt.add(execAmount).compareTo(totalAmt) > 0)
                        || (!positive && balanceAmt.add(execAmount).compareTo(totalAmt) < 0))) {
                    logger.error("balanceAmt:{},execAmount:{}", balanceAmt, execAmount);
                    throw new KDBizException(ResManager.loadKDString("发票(%s)本次报销金额超出可用金额。", "billingpool_validate", "fi-er-business", new Object[] {
                            ((DynamicObject)dataEntity).get("invoiceno")
                    }));
                }
            }

        }
    }
}
