/*
 * Tests TripRequestDateValidator on trip requests built with TripDateValidatorTest.tripBill, with
 * istravelers set to false.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class TripRequestDateValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void overlappingTripsOfATripRequestAreRejected() {
        // Trip 2 starts on day 12, inside trip 1 (days 10–15).
        DynamicObject bad = TripDateValidatorTest.tripBill("er_tripreqbill", 1L, 10, 15, 12, 20);
        // istravelers is set explicitly to false on both bills.
        bad.set("istravelers", false);
        assertEquals(Arrays.asList("行程2期间不能早于行程1期间。"),
                Ops.messages(Ops.validate(new TripRequestDateValidator(), "er_tripreqbill", "submit", bad)));

        // Trip 2 starts on day 16, the day after trip 1 ends, so no overlap.
        DynamicObject ok = TripDateValidatorTest.tripBill("er_tripreqbill", 2L, 10, 15, 16, 20);
        ok.set("istravelers", false);
        OperationResult result = Ops.validate(new TripRequestDateValidator(), "er_tripreqbill", "submit", ok);
        assertTrue(result.isSuccess());
    }
}
