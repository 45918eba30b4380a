package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ChatFromTripReportPluginTest {

    /** A new page gets one of the Chinese background images (not the "_l" set) on its "back" control. */
    @Test
    public void setsAChineseBackgroundImage() {
        JSONObject out = ScreenRun.run(ChatFromTripReportPlugin.class, "{bill:{entity:'er_chatfromtripreport'}}");
        JSONObject call = out.getJSONObject("view").getJSONArray("clientCalls").getJSONObject(0);
        assertEquals("back", call.getString("key"));
        assertEquals("setBackgroundImg", call.getString("method"));
        String url = call.getJSONArray("args").getString(0);
        assertTrue(url, url.matches(".*/images/mobile/business_pic/image_sharing\\d+\\.png"));
    }
}
