package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.stub.runner.OperationRegistry;
import kd.fi.er.testsupport.Ops;
import kd.fi.er.testsupport.RecordingOp;

public class InvokeCloseUpStreamBillOPTest {

    @Before
    public void setUp() {
        Ops.reset();
        OperationRegistry.register("er_dailyapplybill", "releasebudget", RecordingOp.class.getName());
        OperationRegistry.setType("er_dailyapplybill", "releasebudget", "donothing");
    }

    @Test
    public void auditReleasesTheBudgetOfClosedSourcesOnly() {
        Ops.stored("er_dailyapplybill", 1L, "billno", "A1", "billstatus", "I");
        Ops.stored("er_dailyapplybill", 2L, "billno", "A2", "billstatus", "E");
        BFTrackerServiceHelper.addLink("er_dailyapplybill", 1L, "er_dailyreimbursebill", 10L);
        BFTrackerServiceHelper.addLink("er_dailyapplybill", 2L, "er_dailyreimbursebill", 10L);
        // the bill as the er audit leaves it (audited: E)
        DynamicObject reimbursement = Ops.stored("er_dailyreimbursebill", 10L, "billno", "R10", "billstatus", "E");

        OperationResult result = Ops.operate(InvokeCloseUpStreamBillOP.class, "er_dailyreimbursebill", "audit", "donothing", reimbursement);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        assertEquals(Collections.singletonList("releasebudget:1"), RecordingOp.CALLS);
    }

    @Test
    public void aClosedSourceWithAnotherBillInApprovalKeepsItsBudget() {
        Ops.stored("er_dailyapplybill", 1L, "billno", "A1", "billstatus", "I");
        Ops.stored("er_dailyreimbursebill", 11L, "billno", "R11", "billstatus", "C");
        BFTrackerServiceHelper.addLink("er_dailyapplybill", 1L, "er_dailyreimbursebill", 10L);
        BFTrackerServiceHelper.addLink("er_dailyapplybill", 1L, "er_dailyreimbursebill", 11L);
        DynamicObject reimbursement = Ops.stored("er_dailyreimbursebill", 10L, "billno", "R10", "billstatus", "E");

        Ops.operate(InvokeCloseUpStreamBillOP.class, "er_dailyreimbursebill", "audit", "donothing", reimbursement);
        assertEquals(Arrays.asList(), RecordingOp.CALLS);
    }
}
