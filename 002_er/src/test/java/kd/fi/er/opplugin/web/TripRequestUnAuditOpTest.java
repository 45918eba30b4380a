/*
 * Checks the unaudit plug-in on two audited requests. One already has a reimbursement recorded and
 * must be refused with one message. The other must succeed, turn its trip row from E back to D
 * and, with auto-create enabled, drop its log row.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class TripRequestUnAuditOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Each request starts audited (E) with one trip row also in E. reimburseTimes goes into
     * reimbursetime, and the test passes 1 for a reimbursed request and 0 for one that is not.
     */
    private static DynamicObject request(long id, int reimburseTimes) {
        DynamicObject bill = Ops.entity("er_tripreqbill", id);
        bill.set("billno", "T" + id);
        bill.set("billstatus", "E");
        bill.set("reimbursetime", reimburseTimes);
        bill.getDynamicObjectCollection("tripentry").addNew().set("tripentrystatus", "E");
        return bill;
    }

    @Test
    public void unauditReopensTripsUnlessTheRequestWasReimbursed() {
        OperationResult reimbursed = Ops.operate(TripRequestUnAuditOp.class, "er_tripreqbill", "unaudit", "unaudit", request(1L, 1));
        assertEquals(Arrays.asList("单据已被报销，不允许反审核。"), Ops.messages(reimbursed));

        // Enables auto-create and stores a log row for bill 2, so the run can show unaudit deletes
        // it.
        Ops.stored("er_tripreim_autocreate", 90L, "enable", "1");
        Ops.stored("er_autocreate_reim_log", 91L, "billid", 2L);
        DynamicObject bill = request(2L, 0);
        OperationResult result = Ops.operate(TripRequestUnAuditOp.class, "er_tripreqbill", "unaudit", "unaudit", bill);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        // The status is read from the bill object passed in, so the plug-in must change that
        // object's trip row itself.
        assertEquals("D", bill.getDynamicObjectCollection("tripentry").get(0).getString("tripentrystatus"));
        assertTrue(MemoryStore.find("er_autocreate_reim_log").isEmpty());
    }
}
