/*
 * Calls TripReimburseReqInterChangedValidator directly through Ops.validate. A reimbursement that
 * writes off request 7, which has a change bill still in progress, must be refused. One that
 * writes off request 8 must pass.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.testsupport.Ops;

public class TripReimburseReqInterChangedValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        // a change bill of request 7 still in approval
        Ops.stored("er_tripreqbill_inter", 70L, "biztype", "2", "sourcebillid", "7", "billstatus", "C");
    }

    /**
     * One write-off row points at the request by source type er_tripreqbill_inter and by id as a
     * string, the same form as the stored sourcebillid.
     */
    private static DynamicObject reimbursement(long id, long requestId) {
        DynamicObject bill = Ops.entity("er_tripreimbursebill", id);
        DynamicObject row = bill.getDynamicObjectCollection("writeoffapply").addNew();
        row.set("srcapplybilltype", "er_tripreqbill_inter");
        row.set("sourceapplybillid", String.valueOf(requestId));
        return bill;
    }

    @Test
    public void aRequestWithAChangeInProgressCannotBeWrittenOff() {
        assertEquals(Arrays.asList("所选数据中包含在途变更的出差申请单，请重新选择，或在变更完成后操作。"), Ops.messages(
                Ops.validate(new TripReimburseReqInterChangedValidator(), "er_tripreimbursebill", "submit", reimbursement(1L, 7L))));
        assertTrue(Ops.validate(new TripReimburseReqInterChangedValidator(), "er_tripreimbursebill", "submit", reimbursement(2L, 8L)).isSuccess());
    }
}
