/*
 * Drives the trip change operation over three requests built by request(). A loan request and a
 * request not in status "E" are each refused with their own message. The audited non-loan request
 * 3 is stored marked as changed, and its current trip is copied into the change history. The
 * history row points back at trip 503 through srcentryid and keeps the amount 300.
 */
package kd.fi.er.opplugin.trip.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class TripEntryInfoChangeOPTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Builds an unsaved request with one trip of amount 300 whose entry id is 500 plus the bill
     * id, so request 3 gets trip 503; status "E" is the one the operation lets through here, "B"
     * is refused.
     */
    private static DynamicObject request(long id, String status, boolean loan) {
        DynamicObject bill = Ops.entity("er_tripreqbill", id);
        bill.set("billno", "T" + id);
        bill.set("billstatus", status);
        bill.set("isloan", loan);
        bill.set("reimbursetime", 0);
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").addNew();
        trip.setPkValue(500L + id);
        trip.set("tripamount", new BigDecimal("300"));
        // Reading the history collection starts the request with it empty, so any history row
        // found later was written by the operation.
        bill.getDynamicObjectCollection("tripchangehistoryentry");
        return bill;
    }

    @Test
    public void changeKeepsTheCurrentTripsAsHistory() {
        assertEquals(Arrays.asList("出差借款单不能变更。"), Ops.messages(
                Ops.operate(TripEntryInfoChangeOP.class, "er_tripreqbill", "tripchange", "donothing", request(1L, "E", true))));
        assertEquals(Arrays.asList("只有审核通过的出差申请单才能变更。"), Ops.messages(
                Ops.operate(TripEntryInfoChangeOP.class, "er_tripreqbill", "tripchange", "donothing", request(2L, "B", false))));

        OperationResult ok = Ops.operate(TripEntryInfoChangeOP.class, "er_tripreqbill", "tripchange", "donothing", request(3L, "E", false));
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
        DynamicObject stored = MemoryStore.get("er_tripreqbill", 3L);
        assertTrue(stored.getBoolean("ischange"));
        DynamicObject history = stored.getDynamicObjectCollection("tripchangehistoryentry").get(0);
        assertEquals(503L, history.getLong("srcentryid"));
        // BigDecimal.compareTo ignores scale, so 300 and 300.00 compare equal where equals would
        // not.
        assertEquals(0, new BigDecimal("300").compareTo(history.getBigDecimal("historyamount")));
    }
}
