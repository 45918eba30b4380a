/*
 * Tests TripDateValidator on trip requests whose trips are given as day numbers. tripBill is
 * package-visible so TripRequestDateValidatorTest can build its bills the same way.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class TripDateValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * startEndDays come in start/end pairs, one trip entry per pair, and an odd trailing value is
     * ignored.
     */
    static DynamicObject tripBill(String entity, long id, long... startEndDays) {
        DynamicObject bill = Ops.entity(entity, id);
        for (int i = 0; i + 1 < startEndDays.length; i += 2) {
            DynamicObject trip = bill.getDynamicObjectCollection("tripentry").addNew();
            // Each day number is turned into epoch milliseconds: day 10 becomes 10 × 86400000 =
            // 864000000.
            trip.set("startdate", new Date(startEndDays[i] * 86400000L));
            trip.set("enddate", new Date(startEndDays[i + 1] * 86400000L));
        }
        return bill;
    }

    @Test
    public void aTripStartingBeforeThePreviousEndsIsRejected() {
        // Trip 2 starts on day 14, before trip 1 ends on day 15, so the check refers to trip 2
        // against trip 1.
        OperationResult bad = Ops.validate(new TripDateValidator(), "er_tripreqbill", "submit",
                tripBill("er_tripreqbill", 1L, 10, 15, 14, 20));
        assertEquals(Arrays.asList("行程2期间不能早于行程1期间。"), Ops.messages(bad));

        // Trip 2 starting on day 15, the very day trip 1 ends, is allowed.
        OperationResult ok = Ops.validate(new TripDateValidator(), "er_tripreqbill", "submit",
                tripBill("er_tripreqbill", 2L, 10, 15, 15, 20));
        assertTrue(ok.isSuccess());
    }
}
