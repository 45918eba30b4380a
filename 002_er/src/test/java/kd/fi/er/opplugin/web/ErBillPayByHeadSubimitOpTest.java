/*
 * Checks the submit rule for daily reimbursements paid by head: the expense row currency must
 * equal the payee account currency. A bill with currencies 1 and 2 is refused with one message,
 * and a bill with 1 and 1 passes.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class ErBillPayByHeadSubimitOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Builds a pay-by-head bill with one expense row and one account row, whose currencies are
     * given by id.
     */
    private static DynamicObject reimbursement(long id, long expenseCurrency, long accountCurrency) {
        DynamicObject bill = Ops.entity("er_dailyreimbursebill", id);
        bill.set("ispaybyhead", true);
        bill.getDynamicObjectCollection("expenseentryentity").addNew()
                .set("entrycurrency", Ops.entity("bd_currency", expenseCurrency));
        bill.getDynamicObjectCollection("accountentry").addNew()
                .set("accountcurrency", Ops.entity("bd_currency", accountCurrency));
        return bill;
    }

    @Test
    public void payByHeadNeedsTheExpenseCurrencyOfThePayee() {
        OperationResult bad = Ops.operate(ErBillPayByHeadSubimitOp.class, "er_dailyreimbursebill", "submit", "submit",
                reimbursement(1L, 1L, 2L));
        List<String> messages = Ops.messages(bad);
        assertEquals(1, messages.size());
        // Only the ending is compared, so whatever text precedes the rule in the message is left
        // out of the check.
        assertTrue(messages.get(0), messages.get(0).endsWith("单据费用明细中的币种和收款信息的币种必须相同。"));

        assertTrue(Ops.operate(ErBillPayByHeadSubimitOp.class, "er_dailyreimbursebill", "submit", "submit",
                reimbursement(2L, 1L, 1L)).isSuccess());
    }
}
