package kd.fi.er.opplugin.publicbiz.bill.reverseorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.testsupport.Ops;

public class PublicReimBillReverseOrderOpTest {

    @Before
    public void setUp() {
        Ops.reset();
        Ops.stored("er_vehiclecheckingbill", 1L, "billstatus", "C", "reimbursestatus", "A");
        BFTrackerServiceHelper.addLink("er_vehiclecheckingbill", 1L, "er_publicreimbursebill", 10L);
    }

    @Test
    public void theSettlementSourceFollowsTheReimbursement() {
        DynamicObject reimbursement = Ops.entity("er_publicreimbursebill", 10L);
        reimbursement.set("billno", "PR10");
        reimbursement.set("billstatus", "A");
        OperationResult submit = Ops.operate(PublicReimBillReverseOrderOp.class, "er_publicreimbursebill", "submit", "submit", reimbursement);
        assertTrue(Ops.messages(submit).toString(), submit.isSuccess());
        DynamicObject source = MemoryStore.get("er_vehiclecheckingbill", 1L);
        assertTrue(source.getBoolean("isreimburse"));
        assertFalse(source.getBoolean("isapprove"));
        assertEquals("B", source.getString("reimbursestatus"));
        assertEquals("PR10", source.getString("reimbursenum"));

        Ops.operate(PublicReimBillReverseOrderOp.class, "er_publicreimbursebill", "delete", "delete", reimbursement);
        source = MemoryStore.get("er_vehiclecheckingbill", 1L);
        assertFalse(source.getBoolean("isreimburse"));
        assertEquals("A", source.getString("reimbursestatus"));
        assertEquals("", source.getString("reimbursenum"));
    }
}
