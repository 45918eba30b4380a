// Stand-in for the host platform: the message center. No message center runs here: sent messages are recorded
// (for tests and the runner); templates and channels are answered from what tests registered, none otherwise.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public final class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();
    private static final Map<String, List<String>> TEMPLATES = new ConcurrentHashMap<>();
    private static final Map<String, String> CHANNELS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();

    private MessageCenterServiceHelper() {
    }

    /** Sends the message; returns its id. */
    public static Long sendMessage(MessageInfo message) {
        SENT.add(message);
        return IDS.incrementAndGet();
    }

    /** Template contents for the message type, channel, template number and entity; empty when none. */
    public static List<String> getMessageTemplateByFilters(String msgType, String channel, String templateNumber, String entityNumber) {
        List<String> list = TEMPLATES.get(msgType + "|" + channel + "|" + templateNumber + "|" + entityNumber);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** The channels of a message type, comma separated; empty when none. */
    public static String getChannelsOfMsgType(String msgType) {
        return CHANNELS.getOrDefault(msgType, "");
    }

    /** The messages sent so far (for tests and the runner). */
    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }

    public static void clear() {
        SENT.clear();
        TEMPLATES.clear();
        CHANNELS.clear();
    }

    /** The link a message opens the bill with; the message center gives none here (no "code"). */
    public static Map<String, Object> builMessageUrl(String formId, String mobFormId, Long billId, Map<String, Object> params) {
        return new java.util.HashMap<>();
    }
}
