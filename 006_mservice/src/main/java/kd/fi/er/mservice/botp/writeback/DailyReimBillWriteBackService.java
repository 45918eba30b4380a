/*
 * Writes payment results back to a daily reimbursement bill. After the parent's amount write-back,
 * the paid and unpaid totals from the target collection are stored in payedamount and
 * notpayamount, and those fields are also added to the select list and to the logged header
 * fields.
 */
package kd.fi.er.mservice.botp.writeback;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 日常报销单反写
 *
 */
public class DailyReimBillWriteBackService extends LoanAndReimBillWriteBackService {
    @Override
    public void writeBackBillAmount(DynamicObject sourceBill, BigDecimal amount, DynamicObjectCollection collection) {
        super.writeBackBillAmount(sourceBill, amount, collection);
        Map<String, BigDecimal> result = getTotalPayedAndNotPayAmount(collection);
        sourceBill.set("payedamount", result.get("payedamount"));
        sourceBill.set("notpayamount", result.get("notpayamount"));
    }

    @Override
    @SdkDeprecated
    public String getSelectFileds() {
        // The bill's own fields come first, and a comma separates them from the parent's list.
        return "payedamount,approveamount,payamount," + super.getSelectFileds();
    }

    @Override
    List<String> billHeadLogFileds() {
        List list = new ArrayList<>(3);
        list.add("billstatus");
        list.add("payedamount");
        list.add("notpayamount");
        return list;
    }
}
