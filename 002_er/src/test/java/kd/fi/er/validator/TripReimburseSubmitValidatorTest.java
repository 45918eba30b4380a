/*
 * Runs TripReimburseSubmitValidator through Batch.run on JSON trip reimbursements. Each bill has
 * one trip with one detail row and one payee row, and each bill is reported on its own.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.fi.er.testsupport.Batch;

public class TripReimburseSubmitValidatorTest {

    /** A transport detail's tax may not exceed its amount, nor the payee rows differ from the cash amount; each bill is checked. */
    @Test
    public void eachReimbursementOfTheBatchIsChecked() {
        // The template fills in the id, the detail's taxamount and the payee row's receiveamount.
        // Every bill has an approved and cash amount of 100 and a detail amount of 100.
        String bill = "{id:%d, billkind:'0', company:{'@ref':'bos_org',id:10}, approveamount:100, encashamount:100,"
                + " tripentry:[{startdate:'2026-05-01', enddate:'2026-05-03', tripamount:100, entryentity:[{expenseitem:{'@ref':'er_expenseitemedit',id:30},"
                + " exchangerate:1, orientryamount:100, entryamount:100, taxamount:%d}]}],"
                + " accountentry:[{accountcurrency:{'@ref':'bd_currency',id:1}, receiveamount:%d}]}";
        // Bill 1 has tax 120 over an amount of 100. Bill 2 receives 80 against a cash amount of
        // 100. Bill 3 (tax 6, received 100) is the only one that passes.
        assertEquals(Arrays.asList("1: 报销金额必须大于税额。", "2: 收款金额本位币之和应等于付现金额。", "passed: [3]"),
                Batch.run(TripReimburseSubmitValidator.class, "{store:{bos_org:[{id:10}], bd_currency:[{id:1}],"
                        + " er_expenseitemedit:[{id:30, number:'002'}], er_tripreimbursebill:[" + String.format(bill, 1, 120, 100) + ","
                        + String.format(bill, 2, 6, 80) + "," + String.format(bill, 3, 6, 100) + "]},"
                        + " operation:{entity:'er_tripreimbursebill', key:'submit', type:'submit', bills:[1,2,3]}}"));
    }

    /** With the zero-trip-amount error switched off, a zero trip is still checked further: here its payee rows miss the cash amount. */
    @Test
    public void aSkippedZeroTripErrorLeavesTheOtherChecks() {
        // The er_stdconfig entry validate.cancel.amountlargezero set to 'true' drops the
        // zero-trip-amount error. The trip of amount 0 then reaches the payee check, where 80
        // misses 100, and nothing passes.
        assertEquals(Arrays.asList("1: 收款金额本位币之和应等于付现金额。", "passed: []"),
                Batch.run(TripReimburseSubmitValidator.class, "{store:{bos_org:[{id:10}], bd_currency:[{id:1}],"
                        + " er_stdconfig:[{id:1, key:'validate.cancel.amountlargezero', value:'true'}],"
                        + " er_tripreimbursebill:[{id:1, billkind:'0', company:{'@ref':'bos_org',id:10}, approveamount:100, encashamount:100,"
                        + " tripentry:[{startdate:'2026-05-01', enddate:'2026-05-03', tripamount:0, entryentity:[{exchangerate:1, entryamount:0}]}],"
                        + " accountentry:[{accountcurrency:{'@ref':'bd_currency',id:1}, receiveamount:80}]}]},"
                        + " operation:{entity:'er_tripreimbursebill', key:'submit', type:'submit', bills:[1]}}"));
    }
}
