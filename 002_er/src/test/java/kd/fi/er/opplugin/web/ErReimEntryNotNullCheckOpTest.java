/*
 * Tests the submit checks of ErReimEntryNotNullCheckOp on daily reimbursements. Three bills are
 * built: one with no expense rows, one that pays cash but has no payee, and one with both. The
 * first two must each get a single refusal text, and the third must pass. Ops.reset runs before
 * each test, so nothing stored by an earlier test is seen.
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
import kd.fi.er.testsupport.Ops;

public class ErReimEntryNotNullCheckOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Each expense row gets an amount of 10. The pay amount comes from a string, so "0" gives a
     * zero amount and "10" a cash amount above zero.
     */
    private static DynamicObject reimbursement(long id, int expenseRows, String payAmount) {
        DynamicObject bill = Ops.entity("er_dailyreimbursebill", id);
        bill.set("billno", "R" + id);
        bill.set("payamount", new BigDecimal(payAmount));
        for (int i = 0; i < expenseRows; i++) {
            bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expenseamount", BigDecimal.TEN);
        }
        // The payee collection is read but no row is added, so every bill starts with no payee.
        bill.getDynamicObjectCollection("accountentry");
        return bill;
    }

    @Test
    public void submitNeedsExpenseRowsAndAPayeeForACashAmount() {
        OperationResult noRows = Ops.operate(ErReimEntryNotNullCheckOp.class, "er_dailyreimbursebill", "submit", "submit",
                reimbursement(1L, 0, "0"));
        // Bill 1 has no rows and pays 0, so only the expense-row message may appear.
        assertEquals(Arrays.asList("请填写费用明细。"), Ops.messages(noRows));

        OperationResult noPayee = Ops.operate(ErReimEntryNotNullCheckOp.class, "er_dailyreimbursebill", "submit", "submit",
                reimbursement(2L, 1, "10"));
        // Bill 2 has one expense row and pays 10 with no payee row, so only the payee message is
        // expected.
        assertEquals(Arrays.asList("付现金额大于0，请填写收款信息。"), Ops.messages(noPayee));

        DynamicObject ok = reimbursement(3L, 1, "10");
        ok.getDynamicObjectCollection("accountentry").addNew().set("receiveamount", BigDecimal.TEN);
        OperationResult passed = Ops.operate(ErReimEntryNotNullCheckOp.class, "er_dailyreimbursebill", "submit", "submit", ok);
        // The message list is used as the failure text, so a refusal shows why the bill did not
        // pass.
        assertTrue(Ops.messages(passed).toString(), passed.isSuccess());
    }
}
