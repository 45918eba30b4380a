package kd.fi.er.mservice.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.msgjet.MsgSendFactory;
import kd.bos.stub.runner.Runner;

public class ErAIGaiServiceImplTest {

    @Before
    public void setUp() {
        MsgSendFactory.getSender().clear();
    }

    private static void callBack(String action) {
        JSONObject in = JSON.parseObject("{'kind':'microservice','service':'ErAIGaiService','method':'callBack',"
                + "'appCache':{'er':{'ErAIs1':'page-42'}}}");
        JSONArray args = new JSONArray();
        args.add("{\"chatSessionId\":\"s1\",\"actionList\":[" + action + "]}");
        in.put("args", args);
        JSONObject out = Runner.run(ErAIGaiServiceImpl.class.getName(), in);
        assertTrue(out.toJSONString(), out.get("error") == null);
    }

    @Test
    public void chatChunkIsPushedToTheSessionsPage() {
        callBack("{\"type\":\"chat\",\"data\":{\"message\":\"hello\",\"taskId\":\"t1\"}}");
        List<Map.Entry<String, String>> sent = MsgSendFactory.getSender().getSent();
        assertEquals(1, sent.size());
        assertEquals("page-42", sent.get(0).getKey());
        JSONObject msg = JSON.parseObject(sent.get(0).getValue());
        assertEquals("append", msg.getString("status"));
        assertEquals("hello", msg.getString("message"));
    }

    @Test
    public void askUserAddsTheEndFrameAndTheNoMessageMarkerSendsOnlyIt() {
        callBack("{\"type\":\"chat\",\"data\":{\"message\":\"<reimburseaskusernomessage>\",\"config\":{\"askUser\":true}}}");
        List<Map.Entry<String, String>> sent = MsgSendFactory.getSender().getSent();
        assertEquals(1, sent.size());
        assertEquals("end", JSON.parseObject(sent.get(0).getValue()).getString("status"));
    }
}
