/*
 * Checks the unaudit operation on plane checking details against the monthly checking bills stored
 * in setUp: M1 with status "2" and M2 with status "3". A detail that already has a pay bill is
 * refused, and so is a detail whose monthly bill M2 is confirmed. Otherwise the detail goes back
 * to status "A" without an invoice, and its monthly bill M1 is set back to "1".
 */
package kd.fi.er.opplugin.trip.checking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class CheckingBillUnAuditOpTest {

    @Before
    public void setUp() {
        Ops.reset();
        Ops.stored("er_checkingbill", 1L, "billnum", "M1", "formid", "er_planecheckingbill", "billstatusname", "2");
        Ops.stored("er_checkingbill", 2L, "billnum", "M2", "formid", "er_planecheckingbill", "billstatusname", "3");
    }

    /**
     * Stores an audited detail with an invoice; a payBillId of 0 means unpaid and gives an empty
     * pay bill number, and any other id gives "PAY" plus the id, as in PAY5.
     */
    private static DynamicObject detail(long id, String checkingBillNum, long payBillId) {
        return Ops.stored("er_planecheckingbill", id, "checkingbillnum", checkingBillNum, "billstatus", "C",
                "hasinvoice", "1", "paybillid", payBillId, "paybillnum", payBillId == 0 ? "" : "PAY" + payBillId);
    }

    @Test
    public void unauditReopensTheDetailAndItsMonthlyBill() {
        // Detail 11 is refused but stays stored under M1 in status C, which the final assertion
        // relies on.
        OperationResult paid = Ops.operate(CheckingBillUnAuditOp.class, "er_planecheckingbill", "unaudit", "unaudit", detail(11L, "M1", 5L));
        assertEquals(Arrays.asList("结算明细已生成结算付款单PAY5，不允许反审核。"), Ops.messages(paid));

        OperationResult confirmed = Ops.operate(CheckingBillUnAuditOp.class, "er_planecheckingbill", "unaudit", "unaudit", detail(12L, "M2", 0L));
        assertEquals(Arrays.asList("月结账单M2已确认，不允许反审核。"), Ops.messages(confirmed));

        OperationResult ok = Ops.operate(CheckingBillUnAuditOp.class, "er_planecheckingbill", "unaudit", "unaudit", detail(13L, "M1", 0L));
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
        assertEquals("A", MemoryStore.get("er_planecheckingbill", 13L).getString("billstatus"));
        assertEquals("0", MemoryStore.get("er_planecheckingbill", 13L).getString("hasinvoice"));
        // M1 still holds the paid detail 11 in status C and detail 13 is reopened: not all audited any more
        assertEquals("1", MemoryStore.get("er_checkingbill", 1L).getString("billstatusname"));
    }
}
