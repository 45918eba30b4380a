/*
 * Runs BillingPoolControlValidator on a submit of two daily reimbursements, against a strict
 * billing-pool configuration stored for org 10. The validator gets its arguments per bill from a
 * lambda that reads that bill's invoice date and number, so the dates that reimbursement() sets
 * decide the outcome.
 */
package kd.fi.er.validator.invoicecloud.billingpool;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;
import kd.fi.er.validator.invoicecloud.billingpool.BillingPoolControlValidator.BillingPoolControlValidatorArgs;

public class BillingPoolControlValidatorTest {

    /**
     * JUnit runs this before each test method, so each test starts from Ops.reset() and the rows
     * it stores itself.
     */
    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Builds an unsaved daily reimbursement whose invoicedate is now minus yearsAgo years. For
     * example, 3 gives the same day three years back and 0 gives the current instant.
     */
    private static DynamicObject reimbursement(long id, String invoiceNo, int yearsAgo) {
        DynamicObject bill = Ops.entity("er_dailyreimbursebill", id);
        bill.set("invoiceno", invoiceNo);
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -yearsAgo);
        bill.set("invoicedate", date.getTime());
        return bill;
    }

    /** Strict pool control for org 10: invoices older than the period, or of an earlier year, are refused. */
    @Test
    public void overdueAndEarlierYearInvoicesAreRefused() {
        Ops.stored("er_bd_billingpoolcfg", 1L, "enable", "1", "createorg", Ops.stored("bos_org", 10L), "canmanualadd", "1",
                "rangofsync", "all", "ctltype", "STRICT_CONTROL", "period", 400, "iscrossyear", "0");
        // The 10L is the same id as the config's createorg, and each bill yields one argument
        // object that carries its own invoicedate and invoiceno.
        BillingPoolControlValidator validator = new BillingPoolControlValidator(e -> Collections.singletonList(
                new BillingPoolControlValidatorArgs(10L, (Date) e.getDataEntity().get("invoicedate"),
                        e.getDataEntity().getString("invoiceno"), null, false, "1")));
        OperationResult result = Ops.validate(validator, "er_dailyreimbursebill", "submit",
                reimbursement(1L, "FP-1", 3), reimbursement(2L, "FP-2", 0));
        // Bill 1 gets both messages, overdue before cross-year, in that order because the list
        // comparison is ordered; bill 2, dated now, gets none.
        assertEquals(Arrays.asList("发票(FP-1)超期报销。", "发票(FP-1)跨年报销。"), Ops.messages(result));
        // Bill 1 had errors, so only bill 2's id is among the success ids.
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
