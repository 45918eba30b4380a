/*
 * Submits a trip reimbursement through TripReimburseSubmitOp that names request T9 in its
 * write-off row. T9 is stored with status I, so the refusal must name T9.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.testsupport.Ops;

public class TripReimburseSubmitOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void aReimbursementOfAClosedTripRequestCannotBeSubmitted() {
        // The reimbursement links to T9 by bill number only; the stored id 9 is not used in the
        // link.
        Ops.stored("er_tripreqbill", 9L, "billno", "T9", "billstatus", "I");
        DynamicObject company = Ops.stored("bos_org", 10L, "name", "公司A");
        DynamicObject bill = Ops.entity("er_tripreimbursebill", 1L);
        bill.set("billno", "TR1");
        bill.set("company", company);
        bill.set("costcompany", company);
        // The three entry collections are read without adding rows, so the bill has no trips,
        // payees or loan clearances.
        bill.getDynamicObjectCollection("tripentry");
        bill.getDynamicObjectCollection("accountentry");
        bill.getDynamicObjectCollection("clearloanentry");
        bill.getDynamicObjectCollection("writeoffapply").addNew().set("applybillno", "T9");

        List<String> messages = Ops.messages(Ops.operate(TripReimburseSubmitOp.class, "er_tripreimbursebill", "submit", "submit", bill));
        // Only containment is checked, so other refusals from the same submit do not fail the
        // test.
        assertTrue(messages.toString(), messages.contains("关联的出差申请单T9已废弃或关闭，不能提交。"));
    }
}
