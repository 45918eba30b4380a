/*
 * Clicks the test form's button with a json field value, and checks that the handler parses that
 * value before mapping it.
 */
package kd.fi.er.business.ai.cosmic.action.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class TestTripEditTest {

    private static JSONObject click(String json) {
        // This is a bill of er_triptest numbered D_FlightSearch with one click event on triptest.
        // The json value is put into the bill's values.
        JSONObject in = JSON.parseObject("{bill:{entity:'er_triptest', values:{number:'D_FlightSearch'}}, events:[{type:'click',key:'triptest'}]}");
        in.getJSONObject("bill").getJSONObject("values").put("json", json);
        return Runner.run(TestTripEdit.class.getName(), in);
    }

    @Test
    public void clickParsesTheJsonFieldBeforeCallingTheMapping() {
        JSONObject ok = click("{\"req_json.date\":\"2024-06-03\"}");
        assertEquals("form", ok.getString("kind"));
        assertFalse(String.valueOf(ok.get("error")), ok.containsKey("error"));
        // Text that is not JSON makes fastjson throw, and the runner reports that exception as the
        // run's error.
        assertEquals("com.alibaba.fastjson.JSONException", click("not json").getJSONObject("error").getString("type"));
    }
}
