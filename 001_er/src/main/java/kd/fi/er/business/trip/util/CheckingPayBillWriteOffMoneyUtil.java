/*
 * Recomputes a checking-pay bill's header totals from its write-off and settlement entries.
 */
package kd.fi.er.business.trip.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.utils.AmountUtils;

public class CheckingPayBillWriteOffMoneyUtil {

    public static void refreshCheckingPayHeadAmount(DynamicObject dataEntity) {
        DynamicObjectCollection writeoffmoney = dataEntity.getDynamicObjectCollection("writeoffmoney");
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");

        BigDecimal accloanamount = AmountUtils.getEntryAmount(writeoffmoney, "accloanamount");
        BigDecimal settleamount = AmountUtils.getEntryAmount(entryentity, "actentryamount");

        dataEntity.set("totalaccloanamount", accloanamount);
        dataEntity.set("settleamount", settleamount);

        // Head total is settlement minus write-off, e.g. 1000 settled and 300 written off gives
        // 700. It is negative when write-offs exceed settlement.
        dataEntity.set("totalamount_head", settleamount.subtract(accloanamount));
    }
}
