/*
 * Applies one write-off's amounts to a pool invoice record. The new balance is written back into
 * WriteOffBillingInfo first and then copied to the record with the used amount. The in/out and
 * offset amounts add to what is already stored. Reasons and flags are copied over as they are.
 * Constants holds string keys for write-back argument fields.
 */
package kd.fi.er.business.billingpool.writeback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.billingpool.service.WriteOffBillingInfo;

public class WriteOffWriteBack implements IBillingWriteBack {
    /**
     * Keys are matched by exact case. Some differ from the record field names below only by case,
     * such as inoutAmount and inoutamount.
     */
    public static class Constants {
        public static final String BILLINGID = "billingid";
        public static final String TENTRYID = "tEntryid";
        public static final String TID = "tid";
        public static final String ENTITYTYPE = "entitytype";
        public static final String OPERATETYPE = "operateType";
        public static final String CREATOR = "creator";
        public static final String BILLNO = "billno";
        public static final String CURRENCY = "currency";
        public static final String POOLREIMBURSEAMOUNT = "poolReimburseAmount";
        public static final String EXECAMOUNT = "execAmount";
        public static final String INOUTAMOUNT = "inoutAmount";
        public static final String OFFSETAMOUNT = "offsetAmount";
        public static final String EXECINOUTAMOUNT = "execinoutamount";
        public static final String EXECOFFSETAMOUNT = "execoffsetamount";
        public static final String REASONFORTRANSFEROUT = "reasonForTransferout";
    }

    // 冲销单据信息
    private WriteOffBillingInfo writeOffInfo = null;

    public WriteOffWriteBack(WriteOffBillingInfo writeOffInfo) {
        this.writeOffInfo = writeOffInfo;
    }

    /**
     * Example: balance 100 and exec -30 make the info's balance 70, and that 70 is what the line
     * after the cast writes to oribalanceamount.
     */
    @Override
    public void doWriteBack() {
        // 计算发票剩余可用
        writeOffInfo.setBalanceAmt(writeOffInfo.getBalanceAmt().add(writeOffInfo.getExecAmount()));
        DynamicObject billingpool = (DynamicObject)writeOffInfo.getDataEntity();
        // This depends on the balance update above having run first. The used amount is copied as
        // it is and is not recalculated here.
        billingpool.set("oribalanceamount", writeOffInfo.getBalanceAmt());
        billingpool.set("oriusedamount", writeOffInfo.getUsedAmt());
        // Adds to the stored totals instead of replacing them. Example: a stored inout of 10 with
        // an exec in/out of 5 becomes 15, so running twice counts the delta twice.
        billingpool.set("inoutamount", billingpool.getBigDecimal("inoutamount").add(writeOffInfo.getExecInOutAmount()));
        billingpool.set("offsetamount", billingpool.getBigDecimal("offsetamount").add(writeOffInfo.getExecOffsetAmount()));
        billingpool.set("reasonfortransferout", writeOffInfo.getReasonfortransferout());
        billingpool.set("nodeductionreason", writeOffInfo.getNodeductionreason());
        billingpool.set("offsetexpense", writeOffInfo.isOffsetexpense());
        billingpool.set("ismutilreimburse", writeOffInfo.getWriteOffArgs().isMutilreimburse());
    }
}
