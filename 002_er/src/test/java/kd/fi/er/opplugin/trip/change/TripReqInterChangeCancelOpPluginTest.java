/*
 * Checks the trip cancel operation on international trip requests. Of two bills, only the one with
 * biztype "1" has its trip marked cancelled and is stored. The bill with biztype "0" is never
 * written.
 */
package kd.fi.er.opplugin.trip.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.stub.runner.OperationRegistry;
import kd.fi.er.testsupport.Ops;

public class TripReqInterChangeCancelOpPluginTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    private static DynamicObject bill(long id, String biztype) {
        DynamicObject bill = Ops.entity("er_tripreqbill_inter", id);
        bill.set("billno", "I" + id);
        bill.set("biztype", biztype);
        // Each bill starts with one trip whose tripcancel is "0", so a stored "1" shows the
        // plug-in set it.
        bill.getDynamicObjectCollection("tripentry").addNew().set("tripcancel", "0");
        return bill;
    }

    @Test
    public void cancelMarksTheTripsOfChangeBillsOnly() {
        // the "changed" operation the plug-in calls stores the bills it is given
        OperationRegistry.setType("er_tripreqbill_inter", "changed", "save");
        OperationResult result = Ops.operate(TripReqInterChangeCancelOpPlugin.class, "er_tripreqbill_inter",
                "tripcancel", "donothing", bill(1L, "1"), bill(2L, "0"));
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        assertEquals("1", MemoryStore.get("er_tripreqbill_inter", 1L)
                .getDynamicObjectCollection("tripentry").get(0).getString("tripcancel"));
        // Bill 2 was never in the store, so null proves the save ran for the biztype "1" bill
        // only.
        assertNull(MemoryStore.get("er_tripreqbill_inter", 2L));
    }
}
