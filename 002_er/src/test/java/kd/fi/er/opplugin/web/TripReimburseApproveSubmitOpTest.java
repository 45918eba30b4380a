package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class TripReimburseApproveSubmitOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    public void submitStopsWhenPayeesDoNotAddUpToTheCashAmount() {
        DynamicObject bill = Ops.entity("er_tripreimbursebill", 1L);
        bill.set("billno", "R1");
        bill.set("billstatus", "A");
        bill.set("encashamount", new BigDecimal("500"));
        bill.set("notpayamount", new BigDecimal("500"));
        bill.getDynamicObjectCollection("accountentry").addNew().set("receiveamount", new BigDecimal("300"));
        bill.getDynamicObjectCollection("accountentry").addNew().set("receiveamount", new BigDecimal("150"));
        OperationResult result = Ops.operate(TripReimburseApproveSubmitOp.class, "er_tripreimbursebill", "submit",
                "submit", bill);
        assertFalse(result.isSuccess());
        assertEquals(Arrays.asList("收款金额本位币之和应等于付现金额。"), Ops.messages(result));
        assertNull(MemoryStore.get("er_tripreimbursebill", 1L));
    }
}
