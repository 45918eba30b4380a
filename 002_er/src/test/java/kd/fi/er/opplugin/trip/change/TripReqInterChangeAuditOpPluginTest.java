package kd.fi.er.opplugin.trip.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.stub.runner.OperationRegistry;
import kd.fi.er.testsupport.Ops;

public class TripReqInterChangeAuditOpPluginTest {

    private static final String ENTITY = "er_tripreqbill_inter";

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void auditedChangeUpdatesTheSourceTripsAndKeepsARecordCopy() {
        DynamicObject source = Ops.entity(ENTITY, 100L);
        source.set("billno", "S1");
        source.set("biztype", "1");
        source.set("billstatus", "C");
        DynamicObject trip = source.getDynamicObjectCollection("tripentry").addNew();
        trip.setPkValue(1000L);
        trip.set("tripamount", new BigDecimal("100"));
        trip.set("sourcetripid", 0L);
        MemoryStore.save(source);

        DynamicObject change = Ops.entity(ENTITY, 200L);
        change.set("billno", "S1-1");
        change.set("biztype", "2");
        change.set("sourcebillid", "100");
        DynamicObject changed = change.getDynamicObjectCollection("tripentry").addNew();
        changed.setPkValue(2000L);
        changed.set("tripamount", new BigDecimal("250"));
        changed.set("sourcetripid", 1000L);
        DynamicObject added = change.getDynamicObjectCollection("tripentry").addNew();
        added.setPkValue(2001L);
        added.set("tripamount", new BigDecimal("30"));
        added.set("sourcetripid", 0L);

        // the "changed" operation the plug-in runs on the sources stores them
        OperationRegistry.setType(ENTITY, "changed", "save");
        OperationResult result = Ops.operate(TripReqInterChangeAuditOpPlugin.class, ENTITY, "audit", "audit", change);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());

        DynamicObjectCollection trips = MemoryStore.get(ENTITY, 100L).getDynamicObjectCollection("tripentry");
        assertEquals(2, trips.size());
        assertEquals(0, new BigDecimal("250").compareTo(trips.get(0).getBigDecimal("tripamount")));
        assertEquals(0, new BigDecimal("30").compareTo(trips.get(1).getBigDecimal("tripamount")));
        List<DynamicObject> records = MemoryStore.find(ENTITY).stream()
                .filter(d -> "3".equals(d.getString("biztype"))).collect(Collectors.toList());
        assertEquals(1, records.size());
        assertEquals("100", records.get(0).getString("sourcebillid"));
        assertEquals("I", records.get(0).getString("billstatus"));
    }
}
