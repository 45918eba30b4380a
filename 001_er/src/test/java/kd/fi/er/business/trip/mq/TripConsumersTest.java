package kd.fi.er.business.trip.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.datastore.MemoryStore;
import kd.bos.stub.runner.Runner;
import kd.fi.er.business.trip.mq.consumer.ReimburseBillReverseOrderConsumer;
import kd.fi.er.business.trip.mq.consumer.SyncDilyVehicleBillToTripConsumer;
import kd.fi.er.business.trip.mq.consumer.SyncMealApplicationBillToTripConsumer;
import kd.fi.er.business.trip.mq.consumer.SyncReqBillToTripConsumer;

/**
 * The trip queue consumers, handed a message the way the queue hands it (a map body) with an acker that records
 * how the message was settled.
 */
public class TripConsumersTest {

    private final List<String> settled = new ArrayList<>();

    private final MessageAcker acker = new MessageAcker() {
        @Override
        public void ack(String id) {
            settled.add("ack " + id);
        }

        @Override
        public void deny(String id) {
            settled.add("deny " + id);
        }

        @Override
        public void discard(String id) {
            settled.add("discard " + id);
        }
    };

    @Before
    public void reset() {
        Runner.reset();
        settled.clear();
    }

    private void consume(MessageConsumer consumer, Map<String, Object> body, boolean resend) {
        consumer.onMessage(body, "m1", resend, acker);
    }

    @Test
    public void resentReverseOrderMessageIsDiscarded() {
        Map<String, Object> body = new HashMap<>();
        body.put("billIds", new ArrayList<>());
        consume(new ReimburseBillReverseOrderConsumer(), body, true);
        assertEquals("[discard m1]", settled.toString());
    }

    @Test
    public void vehicleBillMessageWithoutBillIsDiscarded() {
        consume(new SyncDilyVehicleBillToTripConsumer(), new HashMap<>(), false);
        assertEquals("[discard m1]", settled.toString());
    }

    @Test
    public void mealApplicationMessageForAMissingBillIsDiscarded() {
        Map<String, Object> body = new HashMap<>();
        body.put("billType", "er_mealapplication_bill");
        body.put("billId", 404L);
        body.put("operationType", "submit");
        body.put("syncStatus", "1");
        consume(new SyncMealApplicationBillToTripConsumer(), body, false);
        assertEquals("[discard m1]", settled.toString());
    }

    @Test
    public void requestBillMessagePushesNothingWhileNoSupplierIsEnabled() {
        DynamicObject bill = MemoryStore.newEntity("er_tripreqbill");
        bill.set("id", 1L);
        bill.set("billno", "R1");
        MemoryStore.save(bill);
        Map<String, Object> body = new HashMap<>();
        body.put("billType", "er_tripreqbill");
        body.put("billId", 1L);
        body.put("operationType", "submit");
        body.put("syncStatus", "1");
        consume(new SyncReqBillToTripConsumer(), body, false);
        assertTrue(settled.isEmpty());
        assertTrue(MemoryStore.find("er_tripsync_log").isEmpty());
    }
}
