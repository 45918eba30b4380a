package kd.fi.er.opplugin.daily.web;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class DeleteImageOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /** The image system is another app: the delete of the bill goes through and asks it to drop the image. */
    @Test
    public void deletingABillWithAnImageGoesThrough() {
        DynamicObject bill = Ops.stored("er_dailyreimbursebill", 1L, "billno", "R1", "imageno", "IMG-1");
        OperationResult result = Ops.operate(DeleteImageOp.class, "er_dailyreimbursebill", "delete", "delete", bill);
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        assertNull(MemoryStore.get("er_dailyreimbursebill", 1L));
    }
}
