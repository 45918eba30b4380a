// Stand-in for the host platform: message queues. No broker is here: published messages are kept in memory per queue.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, List<Object>> queues = new java.util.LinkedHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                synchronized (queues) {
                    queues.computeIfAbsent(region + "/" + queue, k -> new ArrayList<>()).add(message);
                }
            }

            @Override
            public void close() {
            }
        };
    }

    /** Every queue's messages published so far, by "region/queue". */
    public Map<String, List<Object>> getAllPublished() {
        synchronized (queues) {
            return new java.util.LinkedHashMap<>(queues);
        }
    }

    public void clear() {
        synchronized (queues) {
            queues.clear();
        }
    }

    /** The messages published to a queue so far. */
    public List<Object> getPublished(String region, String queue) {
        synchronized (queues) {
            return new ArrayList<>(queues.getOrDefault(region + "/" + queue, new ArrayList<>()));
        }
    }
}
