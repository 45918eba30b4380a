/*
 * Audits a loan trip request in status B through the audit plug-in. The run must succeed, the
 * stored copy must end in status E, and no automatic-reimbursement log row may be written.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class TripRequestAuditOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void auditOfALoanRequestLogsNoAutomaticReimbursement() {
        DynamicObject loan = Ops.entity("er_tripreqbill", 1L);
        loan.set("billno", "T1");
        loan.set("isloan", true);
        loan.set("billstatus", "B");
        // The company is a new org object with id 10 that is never saved to the store.
        loan.set("company", Ops.entity("bos_org", 10L));
        OperationResult result = Ops.operate(TripRequestAuditOp.class, "er_tripreqbill", "audit", "audit", loan);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        // Reading the bill back from MemoryStore, not from the local object, shows the audit saved
        // the new status.
        assertEquals("E", MemoryStore.get("er_tripreqbill", 1L).getString("billstatus"));
        List<DynamicObject> logs = MemoryStore.find("er_autocreate_reim_log");
        assertTrue(logs.isEmpty());
    }
}
