package kd.fi.er.opplugin.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class ExspenseBeforeShareOpPluginTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    private static DynamicObject reimbursement(long id, String amount) {
        DynamicObject bill = Ops.entity("er_dailyreimbursebill", id);
        bill.set("billno", "R" + id);
        bill.set("isbeforeshare", false);
        bill.set("isshared", true);
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expenseamount", new BigDecimal(amount));
        bill.getDynamicObjectCollection("expenseentryentity_rule").addNew();
        bill.getDynamicObjectCollection("sharedetailentry").addNew();
        return bill;
    }

    @Test
    public void aBillNotSharedBeforehandLosesItsShareRows() {
        DynamicObject bill = reimbursement(1L, "100");
        OperationResult result = Ops.operate(ExspenseBeforeShareOpPlugin.class, "er_dailyreimbursebill", "save", "save", bill);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        assertFalse(bill.getBoolean("isshared"));
        assertTrue(bill.getDynamicObjectCollection("expenseentryentity_rule").isEmpty());
        assertTrue(bill.getDynamicObjectCollection("sharedetailentry").isEmpty());
    }

    @Test
    public void anAmountBeyondTheAmountRangeCancelsTheOperation() {
        OperationResult result = Ops.operate(ExspenseBeforeShareOpPlugin.class, "er_dailyreimbursebill", "save", "save",
                reimbursement(2L, "10000000000000"));
        assertFalse(result.isSuccess());
        List<String> messages = Ops.messages(result);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("超出金额允许的范围"));
    }
}
