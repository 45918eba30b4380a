/*
 * Tests the reimbursement submit operation through Ops.operate. On save, each expense row must
 * have an expense item, and a row without one gets a message with its row number. On submit, a
 * row's approved amount cannot be more than its claimed amount. The helper builds a one-row bill
 * for company 10, with the item set only when asked.
 */
package kd.fi.er.opplugin.daily.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class ReimburseBillSubmitOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    private static DynamicObject reimbursement(long id, boolean withItem, String amount, String approved) {
        DynamicObject bill = Ops.entity("er_dailyreimbursebill", id);
        bill.set("billno", "R" + id);
        DynamicObject company = Ops.stored("bos_org", 10L, "name", "公司A");
        bill.set("company", company);
        bill.set("costcompany", company);
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        // When withItem is false, expenseitem is left unset, which is the case the first test
        // refuses.
        if (withItem) {
            row.set("expenseitem", Ops.stored("er_expenseitemedit", 30L, "name", "差旅费"));
        }
        row.set("expenseamount", new BigDecimal(amount));
        row.set("expeapproveamount", new BigDecimal(approved));
        bill.getDynamicObjectCollection("accountentry");
        return bill;
    }

    @Test
    public void everyOperationNeedsAnExpenseItemOnEachRow() {
        OperationResult noItem = Ops.operate(ReimburseBillSubmitOp.class, "er_dailyreimbursebill", "save", "save",
                reimbursement(1L, false, "100", "100"));
        // The save with no item is refused on row 1, while the same bill with item 30 saves.
        assertEquals(Arrays.asList("费用明细第1行，请填写“费用项目”。"), Ops.messages(noItem));

        OperationResult ok = Ops.operate(ReimburseBillSubmitOp.class, "er_dailyreimbursebill", "save", "save",
                reimbursement(2L, true, "100", "100"));
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
    }

    @Test
    public void onSubmitTheApprovedAmountCannotExceedTheClaim() {
        OperationResult over = Ops.operate(ReimburseBillSubmitOp.class, "er_dailyreimbursebill", "submit", "submit",
                reimbursement(3L, true, "100", "120"));
        // The claim is 100 and the approval 120, so row 1 is refused.
        assertTrue(Ops.messages(over).toString(), Ops.messages(over).contains("费用明细第1行的核定金额不能大于报销金额。"));
    }
}
