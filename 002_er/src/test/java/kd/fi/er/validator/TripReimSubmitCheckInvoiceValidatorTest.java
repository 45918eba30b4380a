/*
 * Tests that TripReimSubmitCheckInvoiceValidator, run on a bare trip reimbursement bill, lets it
 * pass with no message.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class TripReimSubmitCheckInvoiceValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /** The deprecated validator checks nothing: any bill passes. */
    @Test
    public void everyBillPasses() {
        // The bill has no fields set, so even empty input must pass.
        OperationResult result = Ops.validate(new TripReimSubmitCheckInvoiceValidator(), "er_tripreimbursebill", "submit",
                Ops.entity("er_tripreimbursebill", 1L));
        assertTrue(result.isSuccess());
        // Success alone is not enough: the test also requires that no warning or message is left
        // behind.
        assertTrue(Ops.messages(result).isEmpty());
    }
}
