/*
 * Runs the closebill operation, registered with type donothing, on two requests. Request 1 has a
 * stored reimbursement that points to it, so the close is refused with one message. Request 2 has
 * no such reimbursement, and with auto-create enabled its log row must be deleted.
 */
package kd.fi.er.opplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.datastore.MemoryStore;
import kd.fi.er.testsupport.Ops;

public class TripRequestCloseBillOpTest {

    @Before
    public void setUp() {
        Ops.reset();
    }

    /**
     * Builds an unsaved request whose formid is the entity number and whose billno is "T" followed
     * by the id, e.g. T2.
     */
    private static DynamicObject request(long id) {
        DynamicObject bill = Ops.entity("er_tripreqbill", id);
        bill.set("formid", "er_tripreqbill");
        bill.set("billno", "T" + id);
        return bill;
    }

    @Test
    public void closeIsRefusedWithAnOpenReimbursementAndOtherwiseDropsTheAutoCreateLog() {
        // sourcebillid is the string "1", which matches request 1's id; the reimbursement has
        // status C and a cash amount of 10.
        Ops.stored("er_tripreimbursebill", 11L, "sourcebillid", "1", "billstatus", "C", "encashamount", BigDecimal.TEN);
        assertEquals(Arrays.asList("关闭失败。已存在下游单据。"),
                Ops.messages(Ops.operate(TripRequestCloseBillOp.class, "er_tripreqbill", "closebill", "donothing", request(1L))));

        Ops.stored("er_tripreim_autocreate", 90L, "enable", "1");
        // billid 2L ties this log row to request 2, so its removal shows the close reached the
        // log.
        Ops.stored("er_autocreate_reim_log", 91L, "billid", 2L);
        OperationResult ok = Ops.operate(TripRequestCloseBillOp.class, "er_tripreqbill", "closebill", "donothing", request(2L));
        assertTrue(Ops.messages(ok).toString(), ok.isSuccess());
        assertTrue(MemoryStore.find("er_autocreate_reim_log").isEmpty());
    }
}
