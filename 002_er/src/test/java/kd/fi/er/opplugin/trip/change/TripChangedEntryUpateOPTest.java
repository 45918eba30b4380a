package kd.fi.er.opplugin.trip.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class TripChangedEntryUpateOPTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    private static DynamicObject request(long id, boolean changed) {
        DynamicObject bill = Ops.entity("er_tripreqbill", id);
        bill.set("billno", "T" + id);
        bill.set("ischange", changed);
        bill.getDynamicObjectCollection("tripentry").addNew().setPkValue(500L + id);
        return bill;
    }

    @Test
    public void changedRequestRematchesItsHotelOrdersToTheFirstTrip() {
        Ops.stored("er_hotelbill", 71L, "oabillnum", "T1", "tripid", 0L);
        Ops.stored("er_hotelbill", 72L, "oabillnum", "T2", "tripid", 0L);
        OperationResult result = Ops.operate(TripChangedEntryUpateOP.class, "er_tripreqbill", "changed", "donothing",
                request(1L, true), request(2L, false));
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        assertEquals(501L, MemoryStore.get("er_hotelbill", 71L).getLong("tripid"));
        assertEquals(0L, MemoryStore.get("er_hotelbill", 72L).getLong("tripid"));
    }
}
