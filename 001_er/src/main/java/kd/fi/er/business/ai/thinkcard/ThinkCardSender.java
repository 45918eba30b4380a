/*
 * Builds think-card messages and pushes them to the assistant channel named by identifytype
 * through ErAIUtils.sendMsgToErAssistant, always under the "think-card" key. Each message is a map
 * holding a type (top, center or bottom) and a status (create or edit), plus optional title,
 * subtitle, content and process fields. Create methods make a random UUID and return it, and edit
 * methods take that id back so later messages refer to the same card. Edits of center or bottom
 * content are streamed in 6-character pieces 50 ms apart, then closed with a one-space message at
 * process 100, unless the content is blank or the ai.h5.notFakeFlow config is on.
 */
package kd.fi.er.business.ai.thinkcard;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.msgjet.MsgSendFactory;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErStdConfig;

import org.apache.commons.lang3.StringUtils;

/**
 * Description 推送思考卡片
 */
public class ThinkCardSender {
    private static final int MIN_LENGTH = 5;
    private static final int MAX_LENGTH = 8;

    /**
     * Sends the top card at its starting state: process 0, agent counter [0, 0], and a localized
     * title loaded from resource key er_ai_text_29. Returns the new card id.
     */
    public static String startThinkCard(String identifytype) {
        // When ai.h5.needConfirm is on, a bare status "create" message goes out through the
        // generic MsgSendFactory sender before the think-card itself.
        if (ErStdConfig.getBoolean("ai.h5.needConfirm")) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("status", "create");
            MsgSendFactory.getSender().send(identifytype, jsonObject.toJSONString());
        }

        Map<String, Object> message = new HashMap(8);
        String id = UUID.randomUUID().toString();
        message.put("id", id);
        message.put("type", "top");
        message.put("title", ResManager.loadKDString("行程规划中...", "er_ai_text_29", "fi-er-business", new Object[0]));
        message.put("agentNumber", new int[]{0, 0});
        message.put("process", 0);
        message.put("status", "create");
        ErAIUtils.sendMsgToErAssistant(identifytype, "think-card", message, new JSONObject());
        return id;
    }

    /**
     * The message carries no id, so it is matched only by type "top". An empty or null title is
     * left out of the map rather than sent as empty.
     */
    public static void editTopCard(String identifytype, String title, Integer doneAgents, Integer totalAgents) {
        Map<String, Object> message = new HashMap(8);
        message.put("type", "top");
        if (StringUtils.isNotEmpty(title)) {
            message.put("title", title);
        }
        int process = 0;
        // Progress is integer percent: 3 done of 4 gives 3*100/4 = 75, and 1 of 3 gives 33. If
        // either count is null or the total is 0, neither agentNumber nor process is sent, which
        // also avoids dividing by zero.
        if (doneAgents != null && totalAgents != null && totalAgents != 0) {
            message.put("agentNumber", new int[]{doneAgents, totalAgents});
            process = doneAgents * 100 / totalAgents;
            message.put("process", process);
        }
        message.put("status", "edit");
        ErAIUtils.sendMsgToErAssistant(identifytype, "think-card", message, new JSONObject());
    }

    /**
     * Creates a center card linked to parentIds. Each null title, subtitle, content or process is
     * left out of the message, and process is passed on unchanged.
     */
    public static String createPlaningCenterBottom(String identifytype, String title, String subtitle, String content, Integer process, String[] parentIds) {
        Map<String, Object> message = new HashMap(8);
        String id = UUID.randomUUID().toString();
        message.put("id", id);
        message.put("parentIds", parentIds);
        message.put("type", "center");
        if (title != null) {
            message.put("title", title);
        }

        if (subtitle != null) {
            message.put("subtitle", subtitle);
        }

        if (content != null) {
            message.put("content", content);
        }

        if (process != null) {
            message.put("process", process);
        }

        message.put("status", "create");
        ErAIUtils.sendMsgToErAssistant(identifytype, "think-card", message, new JSONObject());
        return id;
    }

    public static String createPlaningSubAgentCenterBottom(String identifytype, String subtitle, String content, String[] parentIds) {
        Map<String, Object> message = new HashMap(8);
        String id = UUID.randomUUID().toString();
        message.put("id", id);
        message.put("parentIds", parentIds);
        message.put("type", "center");
        if (subtitle != null) {
            message.put("subtitle", subtitle);
        }

        if (content != null) {
            message.put("content", content);
        }

        // Process here is the string "50", while other methods put integers into this field.
        message.put("process", "50");
        message.put("status", "create");
        ErAIUtils.sendMsgToErAssistant(identifytype, "think-card", message, new JSONObject());
        return id;
    }

    /**
     * Returns the id it was given, so callers can chain further edits on the same card.
     */
    public static String editPlaningSubAgentCenterBottom(String identifytype, String content, String id, int process, String[] parentIds) {
        Map<String, Object> message = new HashMap(8);
        message.put("id", id);
        message.put("parentIds", parentIds);
        message.put("type", "center");
        if (content != null) {
            message.put("content", content);
        }

        message.put("status", "edit");
        message.put("process", process);
        // && binds before ||, so one direct send happens when content is non-null and blank, or
        // when notFakeFlow is on. Null content with the flag off takes the streamed branch, where
        // no pieces go out and only the closing message is sent.
        if (content != null && StringUtils.isBlank(content) || ErStdConfig.getBoolean("ai.h5.notFakeFlow")) {
            ErAIUtils.sendMsgToErAssistant(identifytype, "think-card", message, new JSONObject());
        } else {
            // While pieces are streaming, a requested 100 is held at 50, so the card reaches 100
            // only with the closing message. Any other value is sent with every piece unchanged.
            if (process == 100) {
                message.put("process", 50);
            }

            sendByFakeFlow(identifytype, content, message);
            // The closing message reuses the same map, so it keeps id, type and parentIds while
            // content becomes a single space.
            message.put("process", 100);
            sendByFakeFlow(identifytype, " ", message);
        }

        return id;
    }

    /**
     * Unlike the center card, title and subtitle are put even when null.
     */
    public static String createBottom(String identifytype, String title, String subtitle) {
        Map<String, Object> message = new HashMap(8);
        String id = UUID.randomUUID().toString();
        message.put("type", "bottom");
        message.put("title", title);
        message.put("subtitle", subtitle);
        message.put("id", id);
        message.put("status", "create");
        ErAIUtils.sendMsgToErAssistant(identifytype, "think-card", message, new JSONObject());
        return id;
    }

    public static String editBottom(String identifytype, String content, String id, int process) {
        Map<String, Object> message = new HashMap(8);
        message.put("type", "bottom");
        message.put("content", content);
        message.put("id", id);
        message.put("status", "edit");
        message.put("process", process);
        // Same send rules as the sub-agent center edit, but for type "bottom" and with no
        // parentIds; content is put in the map even when null.
        if (content != null && StringUtils.isBlank(content) || ErStdConfig.getBoolean("ai.h5.notFakeFlow")) {
            ErAIUtils.sendMsgToErAssistant(identifytype, "think-card", message, new JSONObject());
        } else {
            if (process == 100) {
                message.put("process", 50);
            }

            sendByFakeFlow(identifytype, content, message);
            message.put("process", 100);
            sendByFakeFlow(identifytype, " ", message);
        }

        return id;
    }

    /**
     * Writes each piece into the caller's map before sending it, so the map still holds the last
     * piece afterwards. For example, 13 characters go out as pieces of 6, 6 and 1, in three sends.
     */
    private static void sendByFakeFlow(String identifytype, String content, Map<String, Object> message) {
        if (content != null && !content.isEmpty()) {
            int position = 0;
            int totalLength = content.length();

            while (position < totalLength) {
                int chunkLength = 6;
                if (chunkLength < 5 && position < totalLength) {
                    chunkLength = totalLength - position;
                }

                // Shortens the final piece to what remains, so substring never runs past the end.
                if (position + chunkLength > totalLength) {
                    chunkLength = totalLength - position;
                }

                String chunk = content.substring(position, position + chunkLength);
                message.put("content", chunk);
                ErAIUtils.sendMsgToErAssistant(identifytype, "think-card", message, new JSONObject());
                position += chunkLength;

                try {
                    // After a 50 ms pause the loop goes on; if the thread is interrupted, the flag
                    // is restored and the loop stops with the rest unsent, though the caller still
                    // sends its closing message.
                    Thread.sleep(50L);
                    continue;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                break;
            }

        }
    }
}
