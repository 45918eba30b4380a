/*
 * Checks TripDateSubmitValidator on two bill forms. On a trip reimbursement each detail row's
 * trip2enddate is compared with now. On a card-grid bill the trip's own enddate is compared. Dates
 * are set relative to System.currentTimeMillis(), with 86400000 ms per day, so the tests do not
 * depend on the run date.
 */
package kd.fi.er.validator.trip.checking;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.testsupport.Ops;

public class TripDateSubmitValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        // Parameters are cleared with Ops so that each test starts from none.
        SystemParamServiceHelper.clear();
    }

    /**
     * The settlement type goes only on the future row; the past row has none.
     */
    private static DynamicObject reimbursement(long id, String settlementType) {
        DynamicObject bill = Ops.entity("er_tripreimbursebill", id);
        bill.set("company", Ops.stored("bos_org", 10L));
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").addNew();
        DynamicObject past = trip.getDynamicObjectCollection("entryentity").addNew();
        // This row ends one day before now, so it is never reported.
        past.set("trip2enddate", new Date(System.currentTimeMillis() - 86400000L));
        past.set("orientryamount", new BigDecimal("10"));
        DynamicObject future = trip.getDynamicObjectCollection("entryentity").addNew();
        // 10 * 86400000L is long arithmetic, ten days ahead, with no int overflow.
        future.set("trip2enddate", new Date(System.currentTimeMillis() + 10 * 86400000L));
        future.set("orientryamount", new BigDecimal("10"));
        future.set("settlementtype", settlementType);
        return bill;
    }

    /** A trip detail may not end in the future, unless it is settled by type "2". */
    @Test
    public void tripDetailsMayNotEndInTheFuture() {
        // Bill 1's future row has settlement type "1" and is refused, while bill 2's has "2" and
        // passes.
        OperationResult result = Ops.validate(new TripDateSubmitValidator(), "er_tripreimbursebill", "submit",
                reimbursement(1L, "1"), reimbursement(2L, "2"));
        // The message counts the trip and the detail row from 1; only row 2, the future one, is
        // named.
        assertEquals(Arrays.asList("第1个行程，差旅明细第2行程结束日期超过当前日期。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }

    /** On a card-grid bill, a trip without an end date is passed over; a later trip ending in the future is refused. */
    @Test
    public void aCardGridTripWithoutAnEndDateIsPassedOver() {
        // The card-grid form uses the trip-level enddate field, not a detail row's trip2enddate.
        DynamicObject bill = Ops.entity("er_tripreimburse_cardgrid", 3L);
        bill.set("company", Ops.stored("bos_org", 10L));
        // The first trip has no enddate and raises no message, and no exception either, since the
        // validation returns a result.
        bill.getDynamicObjectCollection("tripentry").addNew();
        // The second trip ends ten days ahead and is the one reported.
        bill.getDynamicObjectCollection("tripentry").addNew().set("enddate", new Date(System.currentTimeMillis() + 10 * 86400000L));
        OperationResult result = Ops.validate(new TripDateSubmitValidator(), "er_tripreimburse_cardgrid", "submit", bill);
        assertEquals(Arrays.asList("第2个行程结束日期超过当前日期。"), Ops.messages(result));
    }
}
