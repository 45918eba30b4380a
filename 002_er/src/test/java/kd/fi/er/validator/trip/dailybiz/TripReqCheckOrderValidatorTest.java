/*
 * Checks that TripReqCheckOrderValidator refuses to unaudit a trip request when a stored order row
 * carries that request's bill number in oabillnum.
 */
package kd.fi.er.validator.trip.dailybiz;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.er.testsupport.Ops;

public class TripReqCheckOrderValidatorTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Both requests are built with billstatus "C" and differ only in id and billno.
     */
    private static DynamicObject request(long id, String billno) {
        DynamicObject bill = Ops.entity("er_tripreqbill", id);
        bill.set("billno", billno);
        bill.set("billstatus", "C");
        return bill;
    }

    /** A trip request with supplier orders booked on it cannot be unaudited. */
    @Test
    public void aRequestWithBookedOrdersCannotBeUnaudited() {
        // Order 500 names SQ-1, so request 1 has an order and request 2 has none.
        Ops.stored("er_allorderbill", 500L, "oabillnum", "SQ-1");
        OperationResult result = Ops.validate(new TripReqCheckOrderValidator(), "er_tripreqbill", "unaudit",
                request(1L, "SQ-1"), request(2L, "SQ-2"));
        assertEquals(Arrays.asList("出差申请发生预订，存在商旅订单，不允许进行处理。"), Ops.messages(result));
        // Only request 2, with no matching order, passes.
        assertEquals(Arrays.<Object>asList(2L), result.getSuccessPkIds());
    }
}
