package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.er.testsupport.Ops;

public class TripNoReimburseOrderValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
        SystemParamServiceHelper.clear();
    }

    /** A reimbursement whose trip request still has an unused supplier order is stopped with the reminder. */
    @Test
    public void anUnusedOrderOfTheTripRequestStopsTheReimbursement() {
        Ops.stored("er_tripreqbill", 100L, "billno", "SQ-1", "company", Ops.stored("bos_org", 10L));
        Ops.stored("er_tripreqbill", 200L, "billno", "SQ-2", "company", Ops.stored("bos_org", 10L));
        Ops.stored("er_planebill", 500L, "oabillnum", "SQ-1", "isreimburse", "0", "orderstatus", "1", "producttype", "1",
                "ticketstatus", "ISSUED", "totalamount", new BigDecimal("800"));
        BFTrackerServiceHelper.addLink("er_tripreqbill", 100L, "er_tripreimbursebill", 1L);
        BFTrackerServiceHelper.addLink("er_tripreqbill", 200L, "er_tripreimbursebill", 2L);
        OperationResult result = Ops.validate(new TripNoReimburseOrderValidator(), "er_tripreimbursebill", "submit",
                Ops.entity("er_tripreimbursebill", 1L), Ops.entity("er_tripreimbursebill", 2L));
        List<String> messages = Ops.messages(result);
        assertEquals(1, messages.size());
        assertTrue(messages.get(0), messages.get(0).startsWith("出差申请单存在未使用的商旅订单，不能进行报销"));
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
