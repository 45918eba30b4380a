package kd.fi.er.formplugin.web.tripboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

/**
 * A trip board run through the runner on its input (the README command's input, the resource runs/<board>.json): the
 * form with its controls' kinds as its declaration gives them, the query, and the page polling the started progress
 * bars until they stop.
 */
public final class BoardRun {

    private BoardRun() {
    }

    public static JSONObject run(Class<?> board) {
        try (InputStream in = BoardRun.class.getResourceAsStream("/runs/" + board.getSimpleName() + ".json")) {
            JSONObject out = Runner.run(board.getName(), JSON.parseObject(new String(IOUtils.toByteArray(in), StandardCharsets.UTF_8)));
            assertNull(out.toJSONString(), out.get("error"));
            return out;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The data last drawn on a control: a custom control's data, or the data a chart was last given. */
    public static JSONObject drawn(JSONObject out, String key) {
        JSONObject view = out.getJSONObject("view");
        JSONObject control = view.getJSONObject("controls").getJSONObject(key);
        if (control != null && control.getJSONObject("data") != null) {
            return control.getJSONObject("data");
        }
        JSONObject data = null;
        for (Object call : view.getJSONArray("clientCalls")) {
            if (key.equals(((JSONObject) call).getString("key")) && "data".equals(((JSONObject) call).getString("property"))) {
                data = ((JSONObject) call).getJSONObject("value");
            }
        }
        assertNotNull(key, data);
        return data;
    }

    /** Every progress bar stopped, the key given back (enabled again) and the results drawn on these controls. */
    public static void assertDrawn(JSONObject out, String enabledAgain, String... results) {
        JSONObject view = out.getJSONObject("view");
        for (String key : view.getJSONObject("controls").keySet()) {
            assertTrue(key, !view.getJSONObject("controls").getJSONObject(key).getBooleanValue("started"));
        }
        assertEquals(Boolean.TRUE, view.getJSONObject("enable").getBoolean(enabledAgain));
        String drawn = view.getJSONObject("controls").toJSONString() + view.getJSONArray("clientCalls");
        for (String key : results) {
            assertTrue(key, drawn.contains("\"" + key + "\":{\"data\"") || drawn.contains("\"key\":\"" + key + "\",\"property\":\"data\""));
        }
    }
}
