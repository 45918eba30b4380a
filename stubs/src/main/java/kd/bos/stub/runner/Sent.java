// Stand-in for the host platform: what a run sent out of the code (pushed messages, message-centre messages, application
// logs, queue messages) and what the apps' cache, the distributed cache and the bills' attachment panels hold after it,
// as the runner prints them.
package kd.bos.stub.runner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.cache.AppCache;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.AppLogs;
import kd.bos.mq.MQFactory;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

final class Sent {
    private Sent() {
    }

    /** Forgets what earlier runs sent. */
    static void clear() {
        MsgSendFactory.getSender().clear();
        MessageCenterServiceHelper.clear();
        MQFactory.get().clear();
        AppLogs.clear();
    }

    /**
     * Puts into the output, each when there is any: "messagesSent" (pushed to a page or session: receiver and message),
     * "messageCentre" (messages sent through the message centre), "logs" (the application logs added), "published" (queue messages by "region/queue"),
     * "appCache" (app id to key to value, after the call), "distributedCache" (region to key to value, after the call)
     * and "attachments" (the panels' rows by "entity|bill|panel").
     */
    static void put(JSONObject out) {
        JSONArray pushed = new JSONArray();
        for (Map.Entry<String, String> m : MsgSendFactory.getSender().getSent()) {
            JSONObject o = new JSONObject(true);
            o.put("receiver", m.getKey());
            o.put("message", parsed(m.getValue()));
            pushed.add(o);
        }
        putIfAny(out, "messagesSent", pushed);
        JSONArray centre = new JSONArray();
        for (MessageInfo m : MessageCenterServiceHelper.getSentMessages()) {
            centre.add(fields(m));
        }
        putIfAny(out, "messageCentre", centre);
        JSONArray logs = new JSONArray();
        for (AppLogInfo log : AppLogs.kept()) {
            logs.add(fields(log));
        }
        putIfAny(out, "logs", logs);
        JSONObject published = new JSONObject(true);
        for (Map.Entry<String, List<Object>> q : MQFactory.get().getAllPublished().entrySet()) {
            published.put(q.getKey(), JsonData.plain(q.getValue()));
        }
        putIfAny(out, "published", published);
        putIfAny(out, "appCache", JsonData.plain(AppCache.contents()));
        putIfAny(out, "distributedCache", JsonData.plain(kd.bos.cache.CacheFactory.getCommonCacheFactory().contents()));
        putIfAny(out, "attachments", JsonData.plain(AttachmentServiceHelper.panels()));
    }

    private static void putIfAny(JSONObject out, String key, Object value) {
        if (value instanceof Map ? !((Map<?, ?>) value).isEmpty() : !((List<?>) value).isEmpty()) {
            out.put(key, value);
        }
    }

    /** A message text that is JSON prints as JSON. */
    private static Object parsed(String text) {
        try {
            return text != null && (text.startsWith("{") || text.startsWith("[")) ? JSON.parse(text) : text;
        } catch (RuntimeException e) {
            return text;
        }
    }

    /** The object's fields that are set (its class's first, then those of its superclasses). */
    private static JSONObject fields(Object o) {
        JSONObject j = new JSONObject(true);
        List<Field> all = new java.util.ArrayList<>();
        for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
            all.addAll(java.util.Arrays.asList(c.getDeclaredFields()));
        }
        for (Field f : all) {
            if (Modifier.isStatic(f.getModifiers())) {
                continue;
            }
            f.setAccessible(true);
            try {
                if (f.get(o) != null) {
                    j.put(f.getName(), JsonData.plain(f.get(o)));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return j;
    }
}
