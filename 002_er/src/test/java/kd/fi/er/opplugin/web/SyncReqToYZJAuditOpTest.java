package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class SyncReqToYZJAuditOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    private static List<DynamicObject> records(String optype) {
        return MemoryStore.find("er_syntripreq").stream().filter(d -> optype.equals(d.getString("optype")))
                .collect(Collectors.toList());
    }

    @Test
    public void auditQueuesTheTripsAndTheirTravelers() {
        Ops.stored("sch_schedule", "3IGQX4KNN==G", "status", true);
        DynamicObject bill = Ops.entity("er_tripreqbill", 1L);
        bill.set("billno", "T1");
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").addNew();
        trip.set("startdate", new java.util.Date(0L));
        trip.set("enddate", new java.sql.Timestamp(3600L * 1000));
        trip.set("to", Ops.stored("bd_admindivision", 2L, "name", "Beijing", "number", "BJ"));
        trip.getDynamicObjectCollection("travelers").addNew()
                .set("fbasedataid", Ops.stored("bos_user", 5L, "number", "U1", "useropenid", "o1"));

        OperationResult result = Ops.operate(SyncReqToYZJAuditOp.class, "er_tripreqbill", "audit", "audit", bill);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());

        List<DynamicObject> trips = MemoryStore.find("er_syntripentry");
        assertEquals(1, trips.size());
        assertEquals("Beijing", trips.get(0).getString("cityname"));
        List<DynamicObject> pass = records("PASS");
        assertEquals(1, pass.size());
        assertEquals("T1-U1", pass.get(0).getString("datano"));
        assertEquals("o1", pass.get(0).getString("travelerid"));
        assertEquals(String.valueOf(trips.get(0).getPkValue()), pass.get(0).getString("entryid"));
        assertTrue(records("DELETE").isEmpty());
    }
}
