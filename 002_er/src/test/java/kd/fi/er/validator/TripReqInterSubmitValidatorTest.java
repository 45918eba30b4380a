/*
 * Tests TripReqInterSubmitValidator on trip changes (biztype "2"): a change is refused while a
 * stored change of the same source request is under way.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class TripReqInterSubmitValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Only biztype and the source bill id are set, so the stored bills decide the outcome.
     */
    private static DynamicObject change(long id, String sourceId) {
        DynamicObject bill = Ops.entity("er_tripreqbill_inter", id);
        bill.set("biztype", "2");
        bill.set("sourcebillid", sourceId);
        return bill;
    }

    /** A trip change is refused while another change of the same source request is under way. */
    @Test
    public void aSourceRequestWithAChangeUnderWayCannotBeChangedAgain() {
        // The change of source 100 has status B, which the expected result treats as under way and
        // blocking.
        Ops.stored("er_tripreqbill_inter", 9L, "biztype", "2", "sourcebillid", "100", "billstatus", "B");
        // The change of source 200 has status E, which does not block bill 2.
        Ops.stored("er_tripreqbill_inter", 8L, "biztype", "2", "sourcebillid", "200", "billstatus", "E");
        OperationResult result = Ops.validate(new TripReqInterSubmitValidator(), "er_tripreqbill_inter", "submit",
                change(1L, "100"), change(2L, "200"));
        // A single message, from bill 1, and bill 2 is the only success.
        assertEquals(Arrays.asList("无在途变更的出差申请单才能进行行程变更操作。"), Ops.messages(result));
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
