package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class TripReimburseAuditOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void auditStopsATripRowWithoutEndDate() {
        DynamicObject bill = Ops.entity("er_tripreimbursebill", 1L);
        bill.set("billno", "R1");
        bill.set("billstatus", "B");
        bill.set("billkind", "0");
        bill.getDynamicObjectCollection("tripentry").addNew().set("enddate", new java.util.Date());
        bill.getDynamicObjectCollection("tripentry").addNew().set("enddate", null);
        OperationResult result = Ops.operate(TripReimburseAuditOp.class, "er_tripreimbursebill", "audit", "audit", bill);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("第2行，行程信息“结束日期”不能为空。"), Ops.messages(result));
        assertNull(MemoryStore.get("er_tripreimbursebill", 1L));
    }
}
