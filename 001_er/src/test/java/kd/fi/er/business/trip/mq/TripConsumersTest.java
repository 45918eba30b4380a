/*
 * Runs each trip message queue consumer through the runner and checks how it settles the message.
 * The acker list records "ack" or "discard" with the message id, and the test also checks the
 * store changes and any calls made to a local SupplierServer. Inputs come from a JSON file per
 * consumer, named after its simple class name. Some tests edit that input before running, such as
 * marking it resent, pointing the supplier address at the local server, or naming a missing bill.
 */
package kd.fi.er.business.trip.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.business.trip.mq.consumer.ReimburseBillReverseOrderConsumer;
import kd.fi.er.business.trip.mq.consumer.SyncDilyVehicleBillToTripConsumer;
import kd.fi.er.business.trip.mq.consumer.SyncMealApplicationBillToTripConsumer;
import kd.fi.er.business.trip.mq.consumer.SyncReqBillToTripConsumer;
import kd.fi.er.business.trip.task.SupplierServer;

/**
 * The trip queue consumers, handed each message's body as the project publishes it (a map, ids as Long) through the
 * runner on their README inputs.
 */
public class TripConsumersTest {

    /**
     * Canned token reply; its access token tk-1 must then appear in the following business call.
     */
    private static final String TOKEN = "{\"errmsg\":\"成功\",\"data\":{\"access_token\":\"tk-1\"}}";

    private static JSONObject input(Class<?> consumer) throws Exception {
        // The path is relative, so the tests must run with the module directory as the working
        // directory. The file is decoded as UTF-8.
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("src/test/resources/runs/" + consumer.getSimpleName() + ".json")), "UTF-8"));
    }

    private static JSONObject run(Class<?> consumer, JSONObject in) {
        JSONObject out = Runner.run(consumer.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        return out;
    }

    @Test
    public void reverseOrderMessageMarksTheBillsOrdersReimbursedAndIsAcked() throws Exception {
        JSONObject out = run(ReimburseBillReverseOrderConsumer.class, input(ReimburseBillReverseOrderConsumer.class));
        assertEquals("[\"ack msg-101\"]", out.getJSONArray("acker").toJSONString());
        JSONObject changes = out.getJSONObject("storeChanges");
        // Both plane orders of the bill change, and in the stored order their reimbursement
        // numbers become CL-001 and CL-002. The hotel order's number becomes CL-001.
        JSONArray planes = changes.getJSONObject("er_planebill").getJSONArray("changed");
        assertEquals(2, planes.size());
        assertEquals("CL-001", planes.getJSONObject(0).getJSONObject("fields").getJSONObject("reimbursenum").getString("new"));
        assertEquals("CL-002", planes.getJSONObject(1).getJSONObject("fields").getJSONObject("reimbursenum").getString("new"));
        assertEquals("CL-001", changes.getJSONObject("er_hotelbill").getJSONArray("changed").getJSONObject(0)
                .getJSONObject("fields").getJSONObject("reimbursenum").getString("new"));
    }

    @Test
    public void resentReverseOrderMessageIsDiscarded() throws Exception {
        JSONObject in = input(ReimburseBillReverseOrderConsumer.class);
        // Setting resend on the same message makes the consumer discard it without touching any
        // bill.
        in.getJSONObject("params").put("resend", true);
        JSONObject out = run(ReimburseBillReverseOrderConsumer.class, in);
        assertEquals("[\"discard msg-101\"]", out.getJSONArray("acker").toJSONString());
        assertTrue(out.getJSONObject("storeChanges").isEmpty());
    }

    @Test
    public void requestBillMessagePushesTheBillToTheSupplierAndIsAcked() throws Exception {
        JSONObject in = input(SyncReqBillToTripConsumer.class);
        try (SupplierServer supplier = new SupplierServer()) {
            // answer returns the server, so the token reply and the approval reply chain onto one
            // instance.
            supplier.answer("/t1/api/token", TOKEN).answer("/t1/api/approval/add", "{\"successful\":true}");
            // The first supplier row's address gets a /t1 prefix, so the consumer's calls land on
            // /t1/api/... paths.
            in.getJSONObject("store").getJSONArray("er_biz_info").getJSONObject(0).put("reservedfield2", supplier.base() + "/t1");
            JSONObject out = run(SyncReqBillToTripConsumer.class, in);
            assertEquals("[\"ack msg-201\"]", out.getJSONArray("acker").toJSONString());
            // Two calls are expected, the token fetch and then the approval add. The second call
            // must carry the fetched token and bill SQ-3001.
            assertEquals(supplier.requests.toString(), 2, supplier.requests.size());
            assertTrue(supplier.requests.get(1).contains("\"access_token\":\"tk-1\"") && supplier.requests.get(1).contains("SQ-3001"));
        }
    }

    /** The applicant is in no trial org (the trial check refuses), so nothing is pushed. */
    @Test
    public void vehicleBillMessageStopsAtTheTrialCheckAndIsAcked() throws Exception {
        JSONObject out = run(SyncDilyVehicleBillToTripConsumer.class, input(SyncDilyVehicleBillToTripConsumer.class));
        // The trial check stops the push, yet the message is still acked rather than discarded.
        assertTrue(out.getJSONObject("storeChanges").isEmpty());
        assertEquals("[\"ack msg-301\"]", out.getJSONArray("acker").toJSONString());
    }

    @Test
    public void vehicleBillMessageForAMissingBillIsDiscarded() throws Exception {
        JSONObject in = input(SyncDilyVehicleBillToTripConsumer.class);
        // A Long id, as the project publishes it, for a bill that is not stored, makes the
        // consumer discard the message.
        in.getJSONObject("params").getJSONObject("body").put("billId", 9999L);
        JSONObject out = run(SyncDilyVehicleBillToTripConsumer.class, in);
        assertEquals("[\"discard msg-301\"]", out.getJSONArray("acker").toJSONString());
    }

    @Test
    public void mealApplicationMessagePushesTheBillAndAcks() throws Exception {
        JSONObject in = input(SyncMealApplicationBillToTripConsumer.class);
        try (SupplierServer supplier = new SupplierServer()) {
            supplier.answer("/t1/api/token", TOKEN).answer("/t1/api/approval/addMeal", "{\"successful\":true}");
            in.getJSONObject("store").getJSONArray("er_biz_info").getJSONObject(0).put("reservedfield2", supplier.base() + "/t1");
            JSONObject out = run(SyncMealApplicationBillToTripConsumer.class, in);
            // Call index 1 follows the token fetch and must be the meal approval carrying bill
            // YC-9001.
            assertTrue(supplier.requests.get(1).startsWith("/t1/api/approval/addMeal") && supplier.requests.get(1).contains("YC-9001"));
            assertEquals("[\"ack msg-401\"]", out.getJSONArray("acker").toJSONString());
        }
    }
}
