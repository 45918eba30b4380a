package kd.fi.er.opplugin.trip.dailybiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mq.MQFactory;
import kd.fi.er.testsupport.Ops;

public class ReverseOrderBillOpTest {

    private static final String QUEUE = "fi.er.tripsync.tripReimburseBill.reverse.orderbill";

    @Before
    public void setUp() {
        Ops.reset();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void auditPublishesTheAuditedBillsForOrderWriteBack() {
        int before = MQFactory.get().getPublished("fi", QUEUE).size();
        OperationResult result = Ops.operate(ReverseOrderBillOp.class, "er_tripreimbursebill", "audit", "audit",
                Ops.entity("er_tripreimbursebill", 1L), Ops.entity("er_tripreimbursebill", 2L));
        assertTrue(Ops.messages(result).toString(), result.isSuccess());
        List<Object> published = MQFactory.get().getPublished("fi", QUEUE);
        assertEquals(before + 1, published.size());
        Map<String, Object> msg = (Map<String, Object>) published.get(published.size() - 1);
        assertEquals(Boolean.TRUE, msg.get("isReimburse"));
        assertEquals(Boolean.TRUE, msg.get("isAudit"));
        assertEquals("audit", msg.get("operateKey"));
        assertEquals("er_tripreimbursebill", msg.get("entityName"));
        assertEquals(Arrays.asList((Object) 1L, 2L), msg.get("billIds"));
    }
}
