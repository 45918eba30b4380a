/*
 * Checks that reimbursing against one pool invoice stays within its available amount, and throws
 * KDBizException with the invoice number if it does not. A currency mismatch is only logged. The
 * forward check needs balance plus exec amount to be at least zero. The reverse check needs
 * balance minus exec amount to be no more than the total. Both checks are skipped when the
 * write-off args allow excess reimbursement.
 */
package kd.fi.er.business.billingpool.validate;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.billingpool.service.WriteOffBillingInfo;

/**
 * Holds the WriteOffBillingInfo given to the constructor, and doValidate reads all its amounts
 * from it.
 */
public class BillingConfigValidate implements IBillingValidate {
    private static Log logger = LogFactory.getLog(BillingConfigValidate.class);

    // 待验证目标单据信息
    private WriteOffBillingInfo writeOffInfo = null;

    public BillingConfigValidate(WriteOffBillingInfo writeOffInfo) {
        this.writeOffInfo = writeOffInfo;
    }

    @Override
    public void doValidate() {
        Object dataEntity = writeOffInfo.getDataEntity();

        // A data entity that is not a DynamicObject passes without any check.
        if (dataEntity instanceof DynamicObject) {
            // 币别与报销币别不一致时仅记录日志
            if (!Objects.equals(writeOffInfo.getCurrency(), writeOffInfo.getWriteOffArgs().getCurrency())) {
                logger.info("writeOffInfo.getCurrency(): {}, writeOffInfo.getWriteOffArgs().getCurrency():{}",
                        writeOffInfo.getCurrency(), writeOffInfo.getWriteOffArgs().getCurrency());
            }
            BigDecimal balanceAmt = writeOffInfo.getBalanceAmt();
            BigDecimal execAmount = writeOffInfo.getExecAmount();

            if (writeOffInfo.isForward()) {
                // Example: balance 100 and exec -120 give -20, which is below zero, so it throws.
                // Exec -80 gives 20 and passes.
                if (!writeOffInfo.getWriteOffArgs().isExcessreim() && balanceAmt.add(execAmount).compareTo(BigDecimal.ZERO) < 0) {
                    logger.error("balanceAmt:{},execAmount:{}", balanceAmt, execAmount);
                    throw new KDBizException(ResManager.loadKDString("发票(%s)本次报销金额超出可用金额。", "billingpool_validate", "fi-er-business",
                            new Object[] {((DynamicObject)dataEntity).get("invoiceno")}));
                }
            } else {
                // 反下推金额验证
                BigDecimal totalAmt = writeOffInfo.getTotalAmt();

                // Example: total 100, balance 80 and exec -30 give 80 + 30 = 110, which is above
                // 100, so it throws.
                if (!writeOffInfo.getWriteOffArgs().isExcessreim() && balanceAmt.add(execAmount.negate()).compareTo(totalAmt) > 0) {
                    logger.error("balanceAmt:{},execAmount:{}", balanceAmt, execAmount);
                    throw new KDBizException(ResManager.loadKDString("发票(%s)本次报销金额超出可用金额。", "billingpool_validate", "fi-er-business",
                            new Object[] {((DynamicObject)dataEntity).get("invoiceno")}));
                }
            }

        }
    }
}
