/*
 * Tests TripRequestCloseBillValidator on the closebill operation: a trip request with a stored
 * downstream reimbursement cannot be closed.
 */
package kd.fi.er.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.testsupport.Ops;

public class TripRequestCloseBillValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * formid is set to the request's own entity key on each bill.
     */
    private static DynamicObject request(long id) {
        DynamicObject bill = Ops.entity("er_tripreqbill", id);
        bill.set("formid", "er_tripreqbill");
        return bill;
    }

    @Test
    public void aRequestWithAnOpenReimbursementCannotBeClosed() {
        // Reimbursement 11 points at request 1 with status B and cash 10. Reimbursement 12 points
        // at request 2 with status E and cash 0. This data does not separate whether status or
        // amount decides.
        Ops.stored("er_tripreimbursebill", 11L, "sourcebillid", "1", "billstatus", "B", "encashamount", new BigDecimal("10"));
        Ops.stored("er_tripreimbursebill", 12L, "sourcebillid", "2", "billstatus", "E", "encashamount", BigDecimal.ZERO);

        // Closing request 1 fails with the downstream-bill message.
        assertEquals(Arrays.asList("关闭失败。已存在下游单据。"),
                Ops.messages(Ops.validate(new TripRequestCloseBillValidator(), "er_tripreqbill", "closebill", request(1L))));
        // Closing request 2 passes.
        assertTrue(Ops.validate(new TripRequestCloseBillValidator(), "er_tripreqbill", "closebill", request(2L)).isSuccess());
    }
}
