/*
 * Runs the assistant's AI actions with params and, where needed, an "er" app cache that maps
 * "ErAI" plus a session id to a window. The tests check the action's answer and the messages
 * recorded by the MsgSendFactory sender. setUp empties that sender before each test, so getSent
 * holds only the current test's messages.
 */
package kd.fi.er.business.ai.cosmic.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.cache.AppCache;
import kd.bos.msgjet.MsgSendFactory;
import kd.bos.stub.runner.Runner;

/**
 * AI actions that clean and check the model's output, answer the time, and push messages to the assistant window.
 */
public class CosmicAssistantMessageActionsTest {

    @Before
    public void setUp() {
        // Without this, messages sent by an earlier test would be counted in sent.size() and
        // sent.get(0).
        MsgSendFactory.getSender().clear();
    }

    private static JSONObject returned(Class<?> action, JSONObject params) {
        return returned(action, params, null);
    }

    /** appCache: what the "er" app cache holds when the action runs. */
    private static JSONObject returned(Class<?> action, JSONObject params, JSONObject appCache) {
        JSONObject in = new JSONObject();
        in.put("params", params);
        if (appCache != null) {
            in.put("appCache", Collections.singletonMap("er", appCache));
        }
        JSONObject out = Runner.run(action.getName(), in);
        assertFalse(String.valueOf(out.get("error")), out.containsKey("error"));
        return out.getJSONObject("returned");
    }

    /**
     * Takes alternating keys and values; an odd count runs past the end of the array.
     */
    private static JSONObject params(String... kv) {
        JSONObject p = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return p;
    }

    @Test
    public void cleanPromptOutputKeepsTheJsonAfterTheThinking() {
        // The think block and the json code fence are both removed, leaving the bare object.
        JSONObject out = returned(CleanPromptOutputAction.class,
                params("prompt_output", "<think>先想想\n</think>\n```json\n{\"city\":\"上海\"}\n```"));
        assertEquals("{\"city\":\"上海\"}", out.getString("prompt_output"));
    }

    @Test
    public void verifyPromptOutputFailsOnAnEmptyNestedValue() {
        // The empty "to" inside the nested object fails the check. billInfo still returns the
        // object without its fence.
        JSONObject bad = returned(CosmicVerifyPromptOutput.class, params("prompt_output", "```json{\"trip\":{\"from\":\"深圳\",\"to\":\"\"}}```"));
        assertEquals("false", bad.getString("checkSuccess"));
        assertEquals("{\"trip\":{\"from\":\"深圳\",\"to\":\"\"}}", bad.getString("billInfo"));

        JSONObject good = returned(CosmicVerifyPromptOutput.class, params("prompt_output", "{\"trip\":{\"from\":\"深圳\",\"to\":\"北京\"}}"));
        assertEquals("true", good.getString("checkSuccess"));
        // Text that is not JSON also fails the check.
        assertEquals("false", returned(CosmicVerifyPromptOutput.class, params("prompt_output", "not json")).getString("checkSuccess"));
    }

    @Test
    public void leadingQuestionsAreSentToTheSessionsWindow() {
        // The questions string is split on ";;", and the session g1 is mapped to window-1 through
        // the cache key "ErAIg1".
        JSONObject out = returned(LeadingQuestionAction.class, params("gaiSessionid", "g1", "questions", "去哪里？;;几天？"),
                params("ErAI" + "g1", "window-1"));
        assertEquals("window-1", out.getString("identifytype"));

        List<Map.Entry<String, String>> sent = MsgSendFactory.getSender().getSent();
        assertEquals(1, sent.size());
        assertEquals("window-1", sent.get(0).getKey());
        JSONObject msg = JSON.parseObject(sent.get(0).getValue());
        assertEquals("tipsCard", msg.getString("status"));
        // Each question is its own array element, in input order.
        assertEquals("[\"去哪里？\",\"几天？\"]", msg.getJSONArray("message").toJSONString());
    }

    /** The message goes to the window of its session (the app cache maps sessions to windows). */
    @Test
    public void reimburseSendMsgPushesToTheSessionsWindow() {
        // The input is read from a path relative to the working directory. The messages sent
        // appear in the run's "messagesSent" list.
        JSONObject out = Runner.runFile(CosmicReimburseSendMsgAction.class.getName(),
                java.nio.file.Paths.get("src/test/resources/runs/CosmicReimburseSendMsgAction.json"));
        JSONObject sent = out.getJSONArray("messagesSent").getJSONObject(0);
        assertEquals("window-2", sent.getString("receiver"));
        assertEquals("running", sent.getJSONObject("message").getString("status"));
        assertEquals("正在为您生成两张报销单...", sent.getJSONObject("message").getString("message"));
    }

    @Test
    public void reimburseSendMsgEndsWithAnEmptyMessage() {
        // Status "end" is passed together with a non-empty message, to show that the message is
        // dropped.
        returned(CosmicReimburseSendMsgAction.class, params("sessionId", "s9", "status", "end", "message", "ignored"),
                params("ErAI" + "s9", "window-9"));

        List<Map.Entry<String, String>> sent = MsgSendFactory.getSender().getSent();
        assertEquals("window-9", sent.get(0).getKey());
        JSONObject msg = JSON.parseObject(sent.get(0).getValue());
        assertEquals("end", msg.getString("status"));
        // The message is an empty string, not missing, whatever the params carried.
        assertEquals("", msg.getString("message"));
    }

    @Test
    public void currentTimeIsTodayWithItsWeekday() {
        JSONObject out = returned(CosmicGetCurrentTimeAction.class, params());
        Calendar today = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 indexes this array starting at
        // 星期日.
        String[] weeks = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), out.getString("currentTime"));
        assertEquals(weeks[today.get(Calendar.DAY_OF_WEEK) - 1], out.getString("weekDay"));
    }

    @Test
    public void yzjSessionHistoryIsCachedUnderTheTraceAndLinked() {
        // Both %s in YZJUrl are filled with the same mobile page, whose YZJCacheKey is the trace.
        JSONObject out = returned(CosmicStoreYZJSessionHistoryAction.class, params("sessionHistory", "[{\"q\":\"你好\"}]", "YZJUrl", "yzj://open?url=%s&backup=%s"));
        String page = "http://127.0.0.1:8080/ierp/mobile.html?form=er_aiinteract&Source=YZJ&YZJCacheKey=trace";
        assertEquals("yzj://open?url=" + page + "&backup=" + page, out.getString("url"));
        // The history string is stored unchanged under "ErAI" plus the trace.
        assertEquals("[{\"q\":\"你好\"}]", AppCache.get("er").get("ErAI" + "trace", String.class));
        // Without sessionHistory, nothing is cached and only errorMsg is answered.
        assertEquals("history is null", returned(CosmicStoreYZJSessionHistoryAction.class, params("YZJUrl", "x")).getString("errorMsg"));
    }
}
