/*
 * Submits a trip reimbursement in status A with two trip rows through TripBaseSubmitOp. It then
 * reads the stored copy from MemoryStore. The status must become B, and header fields must
 * summarise the rows' dates and vehicle.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class TripBaseSubmitOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void submitSummarisesTheTripRowsOnTheHeader() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject bill = Ops.entity("er_tripreimbursebill", 1L);
        bill.set("billno", "R1");
        bill.set("billstatus", "A");
        DynamicObject first = bill.getDynamicObjectCollection("tripentry").addNew();
        first.set("startdate", day.parse("2024-03-05"));
        first.set("enddate", day.parse("2024-03-07"));
        first.set("vehicle", "1");
        // The second row starts and ends before the first and has no vehicle, so the summary
        // cannot simply copy the first row.
        DynamicObject second = bill.getDynamicObjectCollection("tripentry").addNew();
        second.set("startdate", day.parse("2024-03-01"));
        second.set("enddate", day.parse("2024-03-03"));
        OperationResult result = Ops.operate(TripBaseSubmitOp.class, "er_tripreimbursebill", "submit", "submit", bill);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        DynamicObject stored = MemoryStore.get("er_tripreimbursebill", 1L);
        assertEquals("B", stored.getString("billstatus"));
        // The earliest start, 03-01, comes from the second row; the latest end, 03-07, comes from
        // the first.
        assertEquals(day.parse("2024-03-01"), stored.getDate("rstartdate"));
        assertEquals(day.parse("2024-03-07"), stored.getDate("renddate"));
        // 03-07 is the end of the row listed first, not the earliest end (03-03).
        assertEquals(day.parse("2024-03-07"), stored.getDate("rfirstenddate"));
        // Only the first row sets a vehicle, "1"; the expected header value is 6.
        assertEquals(6, stored.getInt("rvehicle"));
    }
}
