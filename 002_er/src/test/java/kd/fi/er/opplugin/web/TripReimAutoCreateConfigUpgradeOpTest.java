/*
 * Runs the upgrade operation on config 7, created by org 10. Three requests are stored: T1 (org
 * 10, status E), T2 (org 20, status E) and T3 (org 10, status B). Org 20 also has a log 95 for T2.
 * Afterwards only a log for T1 may remain.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class TripReimAutoCreateConfigUpgradeOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void updatingAConfigLogsOpenRequestsOfItsOrgAndDropsOthers() {
        DynamicObject org = Ops.stored("bos_org", 10L, "name", "A");
        Ops.stored("bos_org", 20L, "name", "B");
        // The end date is one day after the current clock, so the requests look open whenever the
        // test runs.
        Date soon = new Date(System.currentTimeMillis() + 24L * 3600 * 1000);
        Ops.stored("er_tripreqbill", 1L, "billno", "T1", "billstatus", "E", "reimbursetime", 0L,
                "company", org, "renddate", soon);
        Ops.stored("er_tripreqbill", 2L, "billno", "T2", "billstatus", "E", "reimbursetime", 0L,
                "company", MemoryStore.get("bos_org", 20L), "renddate", soon);
        Ops.stored("er_tripreqbill", 3L, "billno", "T3", "billstatus", "B", "reimbursetime", 0L,
                "company", org, "renddate", soon);
        Ops.stored("er_autocreate_reim_log", 95L, "autocreateconfig", 7L, "company", 20L, "billid", 2L, "issuccess", "1");

        // Control strategy "7", owning org 10 and push time 1 are stored on the config before the
        // operation reads it.
        DynamicObject config = Ops.stored("er_tripreim_autocreate", 7L, "ctrlstrategy", "7", "createorg", org, "pushtime", 1);
        OperationResult result = Ops.operate(TripReimAutoCreateConfigUpgradeOp.class, "er_tripreim_autocreate",
                "upgrade", "donothing", config);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());

        // Log 95 belongs to org 20, not the config's org, so it must be gone.
        assertNull(MemoryStore.get("er_autocreate_reim_log", 95L));
        List<DynamicObject> logs = MemoryStore.find("er_autocreate_reim_log").stream().collect(Collectors.toList());
        // Exactly one log remains: T2 is left out for its org and T3 for status B.
        assertEquals(1, logs.size());
        assertEquals(1L, logs.get(0).getLong("billid"));
        assertEquals(10L, logs.get(0).getLong("company"));
        assertEquals("T1", logs.get(0).getString("billno"));
    }
}
