/*
 * Tests that run ErCustomServletApi through the stub runner as a POST servlet call. The call
 * helper builds the request from a content type and a body, fails on any runner error and hands
 * back the servlet's returned object. The tests check that a JSON body becomes the service input,
 * that a multipart body is left unread, and that a booking notice run from a file sends one
 * message to its plan's chat page.
 */
package kd.fi.er.web.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class ErCustomServletApiTest {

    /**
     * The content type goes into the request headers and the body is passed as raw text.
     */
    private static JSONObject call(String contentType, String body) {
        JSONObject in = JSON.parseObject("{'kind':'servlet','params':{'method':'POST'}}");
        in.getJSONObject("params").put("headers", JSON.parseObject("{'Content-Type':'" + contentType + "'}"));
        in.getJSONObject("params").put("body", body);
        JSONObject out = Runner.run(ErCustomServletApi.class.getName(), in);
        // Failing here, with the whole output as message, makes every test stop on a runner error
        // before its own checks.
        assertNull(out.toJSONString(), out.get("error"));
        return out.getJSONObject("returned");
    }

    @Test
    public void jsonBodyIsTheServiceInputAndNoNotifyTypeAnswersNull() {
        JSONObject returned = call("application/json", "{\"order\":\"A1\"}");
        assertEquals("A1", JSON.parseObject(returned.getString("inputParameter")).getString("order"));
        // A body without a notify type gets the text "null" as its answer body.
        assertEquals("null", returned.getString("body"));
        assertEquals("application/json", returned.getJSONObject("headers").getString("Content-Type"));
    }

    @Test
    public void multipartBodyIsNotRead() {
        JSONObject returned = call("multipart/form-data; boundary=x", "{\"order\":\"A1\"}");
        // The body text is ignored for this content type, so the input parameter stays an empty
        // JSON object.
        assertEquals("{}", returned.getString("inputParameter"));
    }

    /** A booking notice reaches the chat page of the plan that holds the order, with the booking's status, and is answered as done. */
    @Test
    public void aBookingNoticeGoesToItsPlansChatPage() {
        // The relative path resolves against the working directory, so this test expects to run
        // from the module root.
        JSONObject out = Runner.runFile(ErCustomServletApi.class.getName(), Paths.get("src/test/resources/runs/ErCustomServletApi.json"));
        assertTrue(out.toJSONString(), JSON.parseObject(out.getJSONObject("returned").getString("body")).getBooleanValue("success"));
        JSONArray sent = out.getJSONArray("messagesSent");
        assertEquals(1, sent.size());
        assertEquals("page-101", sent.getJSONObject(0).getString("receiver"));
        JSONObject message = sent.getJSONObject(0).getJSONObject("message");
        assertEquals("Grand Hotel", message.getString("hotel"));
        assertEquals("BOOK_SUCCESS", message.getString("status"));
    }
}
