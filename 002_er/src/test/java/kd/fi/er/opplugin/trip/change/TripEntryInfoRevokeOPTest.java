package kd.fi.er.opplugin.trip.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class TripEntryInfoRevokeOPTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    private static DynamicObject request(long id, boolean loan, boolean changed, int reimburseTimes) {
        DynamicObject bill = Ops.entity("er_tripreqbill", id);
        bill.set("isloan", loan);
        bill.set("ischange", changed);
        bill.set("reimbursetime", reimburseTimes);
        bill.getDynamicObjectCollection("tripchangehistoryentry");
        return bill;
    }

    @Test
    public void onlyAChangedUnreimbursedRequestCanBeRevoked() {
        assertEquals(Arrays.asList("出差借款单不能撤销行程变更。"),
                Ops.messages(Ops.operate(TripEntryInfoRevokeOP.class, "er_tripreqbill", "triprevoke", "donothing", request(1L, true, true, 0))));
        assertEquals(Arrays.asList("出差申请单没有行程变更，不能撤销。"),
                Ops.messages(Ops.operate(TripEntryInfoRevokeOP.class, "er_tripreqbill", "triprevoke", "donothing", request(2L, false, true, 0))));
    }

    @Test
    public void revokeRestoresTheTripsOfTheLatestChange() {
        DynamicObject bill = request(3L, false, true, 0);
        bill.set("billno", "T3");
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").addNew();
        trip.setPkValue(501L);
        trip.set("tripamount", new BigDecimal("300"));
        trip.set("tripaccappamount", new BigDecimal("300"));
        DynamicObject history = bill.getDynamicObjectCollection("tripchangehistoryentry").addNew();
        history.set("srcentryid", 501L);
        history.set("changetime", new Date(1000L));
        history.set("historyamount", new BigDecimal("100"));
        history.set("historyappamount", new BigDecimal("100"));

        OperationResult result = Ops.operate(TripEntryInfoRevokeOP.class, "er_tripreqbill", "triprevoke", "donothing", bill);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        DynamicObject stored = MemoryStore.get("er_tripreqbill", 3L);
        assertEquals(0, new BigDecimal("100").compareTo(stored.getDynamicObjectCollection("tripentry").get(0).getBigDecimal("tripamount")));
        assertEquals(0, new BigDecimal("100").compareTo(stored.getBigDecimal("amount")));
        assertTrue(stored.getDynamicObjectCollection("tripchangehistoryentry").isEmpty());
        assertFalse(stored.getBoolean("ischange"));
        assertEquals("E", stored.getString("billstatus"));
    }
}
