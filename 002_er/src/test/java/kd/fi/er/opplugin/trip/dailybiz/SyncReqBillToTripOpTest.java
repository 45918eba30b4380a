package kd.fi.er.opplugin.trip.dailybiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class SyncReqBillToTripOpTest {

    @Before
    public void setUp() {
        Ops.reset();
        Ops.stored("er_planebill", 70L, "ordernum", "P-1", "isreimburse", true, "reimbursenum", "TR-OTHER");
        Ops.stored("er_planebill", 71L, "ordernum", "P-2", "isreimburse", false, "reimbursenum", "");
    }

    private static DynamicObject reimbursement(long id, String orderNum) {
        DynamicObject bill = Ops.entity("er_tripreimbursebill", id);
        bill.set("billno", "TR-" + id);
        DynamicObject detail = bill.getDynamicObjectCollection("tripentry").addNew().getDynamicObjectCollection("entryentity").addNew();
        detail.set("orderformid", "er_planebill");
        detail.set("ordernum", orderNum);
        return bill;
    }

    @Test
    public void submittingAReimbursementOfAnOrderReimbursedElsewhereIsRejected() {
        OperationResult twice = Ops.operate(SyncReqBillToTripOp.class, "er_tripreimbursebill", "submit", "submit", reimbursement(1L, "P-1"));
        assertEquals(Arrays.asList("订单P-1已被单据TR-OTHER报销，不能重复报销。"), Ops.messages(twice));

        OperationResult ok = Ops.operate(SyncReqBillToTripOp.class, "er_tripreimbursebill", "submit", "submit", reimbursement(2L, "P-2"));
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
    }
}
