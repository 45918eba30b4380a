package kd.fi.er.web.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.msgjet.MsgSendFactory;
import kd.bos.stub.runner.Runner;

public class ErCustomServletApiTest {

    private static JSONObject call(String contentType, String body) {
        JSONObject in = JSON.parseObject("{'kind':'servlet','params':{'method':'POST'}}");
        in.getJSONObject("params").put("headers", JSON.parseObject("{'Content-Type':'" + contentType + "'}"));
        in.getJSONObject("params").put("body", body);
        JSONObject out = Runner.run(ErCustomServletApi.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        return out.getJSONObject("returned");
    }

    @Test
    public void jsonBodyIsTheServiceInputAndNoNotifyTypeAnswersNull() {
        JSONObject returned = call("application/json", "{\"order\":\"A1\"}");
        assertEquals("A1", JSON.parseObject(returned.getString("inputParameter")).getString("order"));
        assertEquals("null", returned.getString("body"));
        assertEquals("application/json", returned.getJSONObject("headers").getString("Content-Type"));
    }

    @Test
    public void multipartBodyIsNotRead() {
        JSONObject returned = call("multipart/form-data; boundary=x", "{\"order\":\"A1\"}");
        assertEquals("{}", returned.getString("inputParameter"));
    }

    /** A booking notice reaches the chat page of the plan that holds the order, with the booking's status, and is answered as done. */
    @Test
    public void aBookingNoticeGoesToItsPlansChatPage() {
        MsgSendFactory.getSender().clear();
        JSONObject in = JSON.parseObject("{kind:'servlet', appCache:{er:{'ErAIsess-1':'page-1','ErAIsess-2':'page-2'}}, store:{er_agent_recommendplan:["
                + "{id:1, sessionid:'sess-1', ordernum:'HT-1', orderentry:[{ordernum:'HT-1'}], entryentity:[{agentnumber:'trip', agentvalue_tag:'{}'},"
                + " {agentnumber:'hotelBook', agentvalue_tag:'{\\'hotel\\':\\'Grand\\'}'}]},"
                + "{id:2, sessionid:'sess-2', ordernum:'FL-2', orderentry:[{ordernum:'FL-2'}], entryentity:[{agentnumber:'flightBook', agentvalue_tag:'{}'}]}]},"
                + " params:{method:'POST', headers:{'Content-Type':'application/json'}}}");
        in.getJSONObject("params").put("body", "{\"notify_type\":\"BOOK_SUCCESS\",\"order_id\":\"HT-1\"}");
        JSONObject out = Runner.run(ErCustomServletApi.class.getName(), in);
        assertTrue(out.toJSONString(), JSON.parseObject(out.getJSONObject("returned").getString("body")).getBooleanValue("success"));
        List<Map.Entry<String, String>> sent = MsgSendFactory.getSender().getSent();
        assertEquals(1, sent.size());
        assertEquals("page-1", sent.get(0).getKey());
        assertEquals("{\"hotel\":\"Grand\",\"status\":\"BOOK_SUCCESS\"}", sent.get(0).getValue());
    }
}
