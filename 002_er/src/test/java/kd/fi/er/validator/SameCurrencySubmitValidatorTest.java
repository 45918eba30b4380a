/*
 * Tests SameCurrencySubmitValidator: within one bill, an expense row and an account row in the
 * same currency must carry equal exchange rates.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.testsupport.Ops;

public class SameCurrencySubmitValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Both rows reference one currency object (id 2), so their rates are compared. Only the two
     * rate strings vary between cases.
     */
    private static DynamicObject reimbursement(long id, String expenseRate, String accountRate) {
        DynamicObject usd = Ops.entity("bd_currency", 2L);
        DynamicObject bill = Ops.entity("er_dailyreimbursebill", id);
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("entrycurrency", usd);
        row.set("exchangerate", new BigDecimal(expenseRate));
        DynamicObject acc = bill.getDynamicObjectCollection("accountentry").addNew();
        acc.set("accountcurrency", usd);
        acc.set("accexchangerate", new BigDecimal(accountRate));
        return bill;
    }

    @Test
    public void oneCurrencyMustCarryOneRate() {
        // 7.1 against 7.2 in the same currency yields the single rate message.
        assertEquals(Arrays.asList("同一种币种请录入相同汇率。"),
                Ops.messages(Ops.validate(new SameCurrencySubmitValidator(), "er_dailyreimbursebill", "submit", reimbursement(1L, "7.1", "7.2"))));
        // "7.10" and "7.1" pass, so the rates are compared by value, not by scale.
        assertTrue(Ops.validate(new SameCurrencySubmitValidator(), "er_dailyreimbursebill", "submit", reimbursement(2L, "7.10", "7.1")).isSuccess());
    }
}
