/*
 * Runs the assistant service's callBack through the runner and inspects the frames it pushes in
 * messagesSent. A full recorded run from a resource file checks a multi-part answer. A small
 * helper builds single-action inputs to check the no-message marker.
 */
package kd.fi.er.mservice.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/** The assistant's call-back pushes what the assistant says to the page of the chat session (the runner's messagesSent). */
public class ErAIGaiServiceImplTest {

    /**
     * The app cache entry pairs with the chat session id s1 in the argument, so sent frames have a
     * page to go to.
     */
    private static JSONArray callBack(String action) {
        JSONObject in = JSON.parseObject("{'kind':'microservice','service':'ErAIGaiService','method':'callBack',"
                + "'appCache':{'er':{'ErAIs1':'page-42'}}}");
        JSONArray args = new JSONArray();
        // The argument is one JSON string, not an object. The action text is spliced in raw, so it
        // must itself be valid JSON.
        args.add("{\"chatSessionId\":\"s1\",\"actionList\":[" + action + "]}");
        in.put("args", args);
        JSONObject out = Runner.run(ErAIGaiServiceImpl.class.getName(), in);
        assertTrue(out.toJSONString(), out.get("error") == null);
        return out.getJSONArray("messagesSent");
    }

    /** A multi-part answer is pushed as its texts joined, with the task and flow; asking the user ends the turn. */
    @Test
    public void multiMessageIsPushedToTheSessionsPageAndEndsTheTurn() {
        // The page, texts and task id checked below all come from the recorded input file.
        JSONObject out = Runner.runFile(ErAIGaiServiceImpl.class.getName(), Paths.get("src/test/resources/runs/ErAIGaiServiceImpl.json"));
        JSONArray sent = out.getJSONArray("messagesSent");
        // The two frames are an append carrying the joined message, then an end frame that closes
        // the turn.
        assertEquals(out.toJSONString(), 2, sent.size());
        assertEquals("page-4711", sent.getJSONObject(0).getString("receiver"));
        JSONObject msg = sent.getJSONObject(0).getJSONObject("message");
        assertEquals("append", msg.getString("status"));
        assertEquals("您的差旅报销单已生成，金额 1280.00 元。", msg.getString("message"));
        assertEquals("task-1", msg.getJSONObject("payload").getString("taskId"));
        assertEquals("end", sent.getJSONObject(1).getJSONObject("message").getString("status"));
    }

    @Test
    public void theNoMessageMarkerSendsOnlyTheEndFrame() {
        // The marker with askUser set stands for a turn with nothing to say.
        JSONArray sent = callBack("{\"type\":\"chat\",\"data\":{\"message\":\"<reimburseaskusernomessage>\",\"config\":{\"askUser\":true}}}");
        // No append frame is sent, only the end.
        assertEquals(1, sent.size());
        assertEquals("end", sent.getJSONObject(0).getJSONObject("message").getString("status"));
    }
}
