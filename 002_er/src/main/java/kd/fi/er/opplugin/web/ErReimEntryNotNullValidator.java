/*
 * Chooses the main entry, pay-amount field and write-off fields from the bill's entity type. It
 * then checks three things: the main entry has rows, a positive pay amount comes with account
 * rows, and a positive write-off amount comes with write-off rows. Entity types that match no
 * branch are skipped.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * 报销类单据分录必录与金额校验（由 ErReimEntryNotNullCheckOp 添加）：<br/>
 *     1.费用明细（差旅单据为行程）不能为空；<br/>
 *     2.付现金额大于0时必须有收款信息（出差申请单仅借款时）；<br/>
 *     3.冲借款金额大于0时必须有冲借款明细。
 */
public class ErReimEntryNotNullValidator extends AbstractValidator {

    /** 添加本校验器的操作插件 */
    private final ErReimEntryNotNullCheckOp opPlugin;

    public ErReimEntryNotNullValidator(ErReimEntryNotNullCheckOp opPlugin) {
        this.opPlugin = opPlugin;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            // The entity name drives the branches, and the first matching type decides the keys.
            String entityId = bill.getDataEntityType().getName();
            String entryKey;
            String payAmountKey = null;
            String writeOffAmountKey = null;
            String writeOffEntryKey = null;
            // Daily and public reimbursement bills use expense rows, the pay amount, the total
            // loan amount and the writeoffmoney entry.
            if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                entryKey = "expenseentryentity";
                payAmountKey = "payamount";
                writeOffAmountKey = "totalaccloanamount";
                writeOffEntryKey = "writeoffmoney";
            } else if (ErEntityTypeUtils.isTripReimburseBill(entityId) || ErEntityTypeUtils.isCardGridTripReimburseBill(entityId)) {
                entryKey = "tripentry";
                payAmountKey = "encashamount";
                writeOffAmountKey = "checkloanamount";
                writeOffEntryKey = "clearloanentry";
            } else if (ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isPrePayBill(entityId)) {
                entryKey = "expenseentryentity";
                payAmountKey = "approveamount";
            } else if (ErEntityTypeUtils.isTripReqBill(entityId)) {
                entryKey = "tripentry";
                if (bill.getBoolean("isloan")) {
                    payAmountKey = "approveamount";
                }
            } else if (ErEntityTypeUtils.isDailyApplyBill(entityId) || ErEntityTypeUtils.isApplyProjectBill(entityId)) {
                entryKey = "expenseentryentity";
            } else {
                continue;
            }

            // The message is chosen by key: trip rows or expense rows. The continue means an empty
            // main entry is the only error reported for that bill.
            if (isEmpty(bill, entryKey)) {
                addErrorMessage(dataEntity, "tripentry".equals(entryKey)
                        ? ResManager.loadKDString("请填写行程信息。", "ErReimEntryNotNullValidator_0", "fi-er-opplugin")
                        : ResManager.loadKDString("请填写费用明细。", "ErReimEntryNotNullValidator_1", "fi-er-opplugin"));
                continue;
            }
            // Example: payamount 100 with no accountentry rows raises an error, while 0 or a null
            // amount raises none.
            if (payAmountKey != null && isPositive(bill, payAmountKey) && isEmpty(bill, "accountentry")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("付现金额大于0，请填写收款信息。", "ErReimEntryNotNullValidator_2", "fi-er-opplugin"));
            }
            // This check runs independently of the account check, so one bill can report both
            // errors.
            if (writeOffAmountKey != null && isPositive(bill, writeOffAmountKey) && isEmpty(bill, writeOffEntryKey)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("冲借款金额大于0，请填写冲借款明细。", "ErReimEntryNotNullValidator_3", "fi-er-opplugin"));
            }
        }
    }

    /**
     * A missing entry property counts as empty, so a bill type without the entry fails the first
     * check.
     */
    private boolean isEmpty(DynamicObject bill, String entryKey) {
        if (bill.getDynamicObjectType().getProperty(entryKey) == null) {
            return true;
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
        return rows == null || rows.isEmpty();
    }

    /**
     * A missing property or a null amount counts as not positive, so no row requirement follows
     * from it.
     */
    private boolean isPositive(DynamicObject bill, String amountKey) {
        if (bill.getDynamicObjectType().getProperty(amountKey) == null) {
            return false;
        }
        BigDecimal amount = bill.getBigDecimal(amountKey);
        return amount != null && amount.compareTo(BigDecimal.ZERO) > 0;
    }
}
