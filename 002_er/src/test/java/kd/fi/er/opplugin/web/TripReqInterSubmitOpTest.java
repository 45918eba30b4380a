/*
 * Checks the submit plug-in for international trip requests on three bills submitted one at a
 * time. A bill with no trip rows and a bill whose only trip ends before it starts must each give
 * exactly one message. A bill with a valid trip must succeed. Ops.reset before the test empties
 * the store and registries, so nothing from another test leaks in.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class TripReqInterSubmitOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void aTripRequestNeedsTripsThatEndAfterTheyStart() {
        DynamicObject empty = Ops.entity("er_tripreqbill_inter", 1L);
        // Calling the getter gives the bill a trip collection with zero rows, so the plug-in sees
        // an empty list and not a missing one.
        empty.getDynamicObjectCollection("tripentry");
        assertEquals(Arrays.asList("请填写行程信息。"),
                Ops.messages(Ops.operate(TripReqInterSubmitOp.class, "er_tripreqbill_inter", "submit", "submit", empty)));

        DynamicObject reversed = Ops.entity("er_tripreqbill_inter", 2L);
        DynamicObject trip = reversed.getDynamicObjectCollection("tripentry").addNew();
        // Dates are counted in whole days from the epoch (86400000 ms a day). This trip starts on
        // day 20 and ends on day 10, ten days before its start; the message numbers the trip from
        // 1.
        trip.set("startdate", new Date(20 * 86400000L));
        trip.set("enddate", new Date(10 * 86400000L));
        assertEquals(Arrays.asList("行程1的开始日期不能晚于结束日期。"),
                Ops.messages(Ops.operate(TripReqInterSubmitOp.class, "er_tripreqbill_inter", "submit", "submit", reversed)));

        DynamicObject ok = Ops.entity("er_tripreqbill_inter", 3L);
        DynamicObject okTrip = ok.getDynamicObjectCollection("tripentry").addNew();
        okTrip.set("startdate", new Date(10 * 86400000L));
        okTrip.set("enddate", new Date(12 * 86400000L));
        OperationResult result = Ops.operate(TripReqInterSubmitOp.class, "er_tripreqbill_inter", "submit", "submit", ok);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
    }
}
