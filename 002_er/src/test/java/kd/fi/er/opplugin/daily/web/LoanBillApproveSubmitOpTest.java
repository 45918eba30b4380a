/*
 * Checks the approve-submit operation on loan bills: the amounts received by payees must add up to
 * the approved expense total. A bill paying 80 against an approved 100 gets one message, and one
 * paying exactly 100 succeeds.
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

public class LoanBillApproveSubmitOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Builds a loan with one expense row approved at 100 and one payee row of type "other"
     * receiving the given amount.
     */
    private static DynamicObject loan(long id, String received) {
        DynamicObject bill = Ops.entity("er_dailyloanbill", id);
        DynamicObject company = Ops.stored("bos_org", 10L, "name", "公司A");
        bill.set("company", company);
        bill.set("costcompany", company);
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expeapprovecurramount", new BigDecimal("100"));
        DynamicObject payee = bill.getDynamicObjectCollection("accountentry").addNew();
        payee.set("receiveamount", new BigDecimal(received));
        payee.set("payertype", "other");
        return bill;
    }

    @Test
    public void thePayeesMustReceiveTheApprovedLoan() {
        assertEquals(Arrays.asList("收款信息分录的收款金额之和不等于付现金额。"), Ops.messages(
                Ops.operate(LoanBillApproveSubmitOp.class, "er_dailyloanbill", "approvesubmit", "submit", loan(1L, "80"))));
        OperationResult ok = Ops.operate(LoanBillApproveSubmitOp.class, "er_dailyloanbill", "approvesubmit", "submit", loan(2L, "100"));
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
    }
}
