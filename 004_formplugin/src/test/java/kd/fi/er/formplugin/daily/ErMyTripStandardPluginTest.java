package kd.fi.er.formplugin.daily;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ErMyTripStandardPluginTest {

    /** The user's seats per vehicle and, in the list, the hotel standards that name the user, from the company of the user's department. */
    @Test
    public void userSeesTheSeatsAndHotelStandardsThatNameThem() {
        JSONObject out = ScreenRun.runFile(ErMyTripStandardPlugin.class);
        assertEquals("Economy", ScreenRun.control(out, "lab_planestd").getString("text"));
        assertEquals("Second class、 First class", ScreenRun.control(out, "lab_trainstd").getString("text"));
        assertEquals("暂未设置标准", ScreenRun.control(out, "lab_shipstd").getString("text"));
        assertEquals("[901]", out.getJSONObject("lists").getJSONObject("billlistap").getJSONArray("rows").toJSONString());
    }
}
