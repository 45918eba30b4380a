/*
 * Tests LoanBillSubmitValidator directly through the Ops helpers on in-memory loan bills. Each
 * bill has one approved expense row of 100 and two payee rows.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.testsupport.Ops;

public class LoanBillSubmitValidatorTest {

    /**
     * Ops state and system parameters are cleared before each test, so stored objects and
     * parameters from one test cannot reach another.
     */
    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
    }

    /**
     * The first payee row is fixed at 40, so received decides the sum. "50" gives 90 and fails
     * against 100, while "60" gives exactly 100.
     */
    private static DynamicObject loan(long id, String received, DynamicObject bank) {
        DynamicObject bill = Ops.entity("er_dailyloanbill", id);
        bill.set("company", Ops.stored("bos_org", 10L));
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expeapprovecurramount", new BigDecimal("100"));
        DynamicObject first = bill.getDynamicObjectCollection("accountentry").addNew();
        first.set("receiveamount", new BigDecimal("40"));
        DynamicObject second = bill.getDynamicObjectCollection("accountentry").addNew();
        second.set("receiveamount", new BigDecimal(received));
        second.set("payerbank", bank);
        return bill;
    }

    /** Payee rows must add up to the approved amount, and no payee bank may be disabled. */
    @Test
    public void payeeRowsAddUpAndUseEnabledBanks() {
        DynamicObject disabled = Ops.stored("bd_bebank", 1L, "enable", false);
        DynamicObject enabled = Ops.stored("bd_bebank", 2L, "enable", true);
        // Bill 2 sums to 100 but its second row uses the disabled bank. Bill 3 gives "60.00",
        // which shows that a different decimal scale still sums equal.
        OperationResult result = Ops.validate(new LoanBillSubmitValidator(), "er_dailyloanbill", "submit",
                loan(1L, "50", enabled), loan(2L, "60", disabled), loan(3L, "60.00", enabled));
        // The bank message names row 2 because only the second payee row carries a bank.
        assertEquals(Arrays.asList("收款信息分录的收款金额之和不等于付现金额。", "收款信息第2行中的开户银行已被禁用。"), Ops.messages(result));
        // Bill 1 fails on the sum and bill 2 on the bank, leaving bill 3 as the only success.
        assertEquals(Arrays.<Object>asList(3L), result.getSuccessPkIds());
    }
}
