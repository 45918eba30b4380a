/*
 * Submits loan and prepayment bills through Ops.operate and checks two rules. A planned repayment
 * day before the apply day is refused, while the same day passes. A prepayment row whose payee
 * type is er_payeer is refused.
 */
package kd.fi.er.opplugin.daily.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class LoanBillSubmitOpTest {

    /**
     * setUp creates a fresh company after each reset, and every bill built in that test shares it.
     */
    private DynamicObject company;

    @Before
    public void setUp() {
        Ops.reset();
        company = Ops.stored("bos_org", 10L, "name", "公司A");
    }

    private DynamicObject loan(String entity, long id, long repayDay, String payerType) {
        DynamicObject bill = Ops.entity(entity, id);
        bill.set("billno", "L" + id);
        bill.set("company", company);
        bill.set("costcompany", company);
        // Dates are whole days from the epoch: the apply date is day 10, and the repayment date is
        // repayDay.
        bill.set("bizdate", new Date(10 * 86400000L));
        bill.set("repaymentdate", new Date(repayDay * 86400000L));
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("expeapprovecurramount", new BigDecimal("100"));
        row.set("expenseamount", new BigDecimal("100"));
        row.set("currexpenseamount", new BigDecimal("100"));
        DynamicObject payee = bill.getDynamicObjectCollection("accountentry").addNew();
        payee.set("receiveamount", new BigDecimal("100"));
        payee.set("payertype", payerType);
        bill.getDynamicObjectCollection("contractentry");
        return bill;
    }

    @Test
    public void aLoanMustBeRepaidAfterItIsAskedFor() {
        OperationResult early = Ops.operate(LoanBillSubmitOp.class, "er_dailyloanbill", "submit", "submit",
                loan("er_dailyloanbill", 1L, 9, "other"));
        // Day 9 is before day 10, so this is the only message.
        assertEquals(Arrays.asList("“计划还款日期”不能早于“申请日期”。"), Ops.messages(early));

        OperationResult ok = Ops.operate(LoanBillSubmitOp.class, "er_dailyloanbill", "submit", "submit",
                loan("er_dailyloanbill", 2L, 10, "other"));
        // A repayment on day 10 equals the apply date and is accepted, so the rule allows the same
        // day.
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
    }

    @Test
    public void aPrepaymentIsNotPaidToAPerson() {
        OperationResult toPerson = Ops.operate(LoanBillSubmitOp.class, "er_prepaybill", "submit", "submit",
                loan("er_prepaybill", 3L, 20, "er_payeer"));
        // The assertion uses contains, so it checks only that this message is among those
        // returned.
        assertTrue(Ops.messages(toPerson).toString(), Ops.messages(toPerson).contains("收款信息第1行，预付单的收款人类型不能为个人。"));
    }
}
