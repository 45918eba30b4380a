/*
 * Tests TripReimburseLoanValidator on trip reimbursements with one loan-clearing row each. A
 * clearing must stay within the loan balance and within the payable amount.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class TripReimburseLoanValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Every bill has approved 100 and month-settled 30, so 70 is payable. The cleared value fills
     * both the original-currency and the local clearing amount.
     */
    private static DynamicObject reimbursement(long id, String balance, String cleared) {
        DynamicObject bill = Ops.entity("er_tripreimbursebill", id);
        bill.set("approveamount", new BigDecimal("100"));
        bill.set("monthsettleamount", new BigDecimal("30"));
        DynamicObject row = bill.getDynamicObjectCollection("clearloanentry").addNew();
        row.set("loanoribalanceamount", new BigDecimal(balance));
        row.set("loanclearoriamount", new BigDecimal(cleared));
        row.set("loanclearamount", new BigDecimal(cleared));
        return bill;
    }

    /** A clearing may neither exceed the loan's balance nor the payable amount (approved less month-settled). */
    @Test
    public void clearedLoansStayWithinBalanceAndPayableAmount() {
        // Bill 1 clears 80 against a balance of 50 and a payable of 70. Bill 2 clears 70 against a
        // balance of 100.
        OperationResult result = Ops.validate(new TripReimburseLoanValidator(), "er_tripreimbursebill", "submit",
                reimbursement(1L, "50", "80"), reimbursement(2L, "100", "70"));
        // Both messages come from bill 1, which breaks both limits at once.
        assertEquals(Arrays.asList("冲销金额不得超过借款余额。", "冲销金额不能大于报销金额。"), Ops.messages(result));
        // Bill 2 passes, so clearing exactly the payable 70 is allowed.
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
