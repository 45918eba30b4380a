/*
 * Checks that PublicReimOnWayAmountValidator sums, per linked project approval, what a
 * reimbursement's expense rows pay, and refuses a bill whose sum goes below zero. Approval 7 is
 * stored with 500 not paid and 500 available, and each bill links every row to it.
 */
package kd.fi.er.validator.publicbiz.bill.reim;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class PublicReimOnWayAmountValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Adds one expense row per amount, each pointing at er_applyprojectbill 7 through wbsrcbillid
     * and wbsrcbilltype.
     */
    private static DynamicObject reimbursement(long id, String... amounts) {
        DynamicObject bill = Ops.entity("er_publicreimbursebill", id);
        for (String amount : amounts) {
            DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
            row.set("wbsrcbillid", 7L);
            row.set("wbsrcbilltype", "er_applyprojectbill");
            row.set("expnonpayamount", new BigDecimal(amount));
        }
        return bill;
    }

    /** What a reimbursement pays against one project approval, net of prepayments, may not be negative. */
    @Test
    public void thePaymentAgainstAProjectApprovalIsNotNegative() {
        // Approval 7 is stored with billno LX-7, which the message quotes, and 500 for both
        // amounts.
        Ops.stored("er_applyprojectbill", 7L, "billno", "LX-7", "notpayamount", new BigDecimal("500"),
                "availableamount", new BigDecimal("500"));
        // Bill 1 sums 100 + (-300) = -200 and is refused, while bill 2 sums 300 + (-100) = 200 and
        // passes.
        OperationResult result = Ops.validate(new PublicReimOnWayAmountValidator(), "er_publicreimbursebill", "submit",
                reimbursement(1L, "100", "-300"), reimbursement(2L, "300", "-100"));
        assertEquals(Arrays.asList("立项单“LX-7”关联的报销金额合计扣除预付或借款金额后不允许为负数。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
