package kd.fi.er.formplugin.ai;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ErAIInteractionPluginTest {

    private static final String CONTROLS = "controls:{er_gpt:'kd.bos.ext.form.control.CustomControl'}";

    /** A user without a phone number may not open the assistant; one with a phone gets the socket settings. */
    @Test
    public void realNameRequiredThenSocketConfigured() {
        JSONObject refused = ScreenRun.run(ErAIInteractionPlugin.class, "{user:{id:2,name:'Ann'}, store:{bos_user:[{id:2}]},"
                + " bill:{entity:'er_ai_interaction', " + CONTROLS + "}}");
        assertEquals("openCancelled", refused.getJSONObject("view").getJSONArray("shown").getJSONObject(0).getString("kind"));

        JSONObject out = ScreenRun.run(ErAIInteractionPlugin.class, "{user:{id:2,name:'Ann'}, store:{bos_user:[{id:2,phone:'138'}],"
                + " er_biz_info:[{id:1,number:'ALIQIYEMA',orationid:'ENT-9',multicompanyid:false}]}, bill:{entity:'er_ai_interaction', " + CONTROLS + "}}");
        JSONObject data = ScreenRun.control(out, "er_gpt").getJSONObject("data");
        assertEquals("wsConfig", data.getString("method"));
        assertEquals("ws://127.0.0.1:8080/ierp/msgwatch/", data.getJSONObject("data").getString("url"));
        assertEquals("ENT-9", data.getJSONObject("data").getString("enterpriseId"));
        assertEquals("Ann", data.getJSONObject("data").getString("username"));
    }
}
