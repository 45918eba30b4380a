/*
 * Drives ManualRepayOp through Ops on in-memory repayment bills. A bill in status E with 800 still
 * to receive must pass. It must then show 800 received, 0 outstanding and the row's received
 * amount filled. An er_manualrepay record must keep the status the bill had before. A bill with
 * nothing outstanding and status G must get both refusal texts.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.fi.er.testsupport.Ops;

public class ManualRepayOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Every bill has a header amount of 800 and one row with 100 original and 800 repay. Only the
     * outstanding amount and the status vary.
     */
    private static DynamicObject repayment(long id, String notReceived, String status) {
        DynamicObject bill = Ops.entity("er_repaymentbill", id);
        bill.set("billno", "H" + id);
        bill.set("billstatus", status);
        bill.set("amount", new BigDecimal("800"));
        bill.set("totalnotactrecamt", new BigDecimal(notReceived));
        DynamicObject row = bill.getDynamicObjectCollection("repaymententry").addNew();
        row.set("orirepayamount", new BigDecimal("100"));
        row.set("repayamount", new BigDecimal("800"));
        return bill;
    }

    @Test
    public void manualRepayMarksTheBillReceivedAndKeepsItsFormerStatus() {
        DynamicObject bill = repayment(1L, "800", "E");
        OperationResult result = Ops.operate(ManualRepayOp.class, "er_repaymentbill", "manualrepay", "donothing", bill);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        // compareTo is used, so 800 and 800.00 count as equal despite their different scales.
        assertEquals(0, new BigDecimal("800").compareTo(bill.getBigDecimal("totalactrecamt")));
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getBigDecimal("totalnotactrecamt")));
        assertEquals(0, new BigDecimal("800").compareTo(bill.getDynamicObjectCollection("repaymententry").get(0).getBigDecimal("recamount")));
        // The record is found by bill number H1, which comes from id 1; the first hit is checked.
        DynamicObject record = MemoryStore.find("er_manualrepay", new QFilter("billno", "=", "H1")).get(0);
        assertEquals("E", record.getString("statusbeforerepay"));

        OperationResult received = Ops.operate(ManualRepayOp.class, "er_repaymentbill", "manualrepay2", "donothing",
                repayment(2L, "0", "G"));
        // Bill 2 has 0 outstanding and status G, so both checks fail; the two texts must appear in
        // this order.
        assertEquals(Arrays.asList("待收款金额大于0才能手动收款。", "已收款的单据不允许重复手动收款。"), Ops.messages(received));
    }
}
