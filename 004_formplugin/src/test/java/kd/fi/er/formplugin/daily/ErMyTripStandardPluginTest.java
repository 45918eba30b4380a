package kd.fi.er.formplugin.daily;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ErMyTripStandardPluginTest {

    /** A user without any travel standard sees "not set" for plane, train and ship. */
    @Test
    public void userWithoutStandardsSeesNotSet() {
        JSONObject out = ScreenRun.run(ErMyTripStandardPlugin.class, "{user:{id:2}, org:5, bill:{entity:'er_mytripstandard', status:'ADDNEW',"
                + " controls:{billlistap:'BillList', lab_planestd:'Label', lab_trainstd:'Label', lab_shipstd:'Label'}}}");
        for (String label : new String[] {"lab_planestd", "lab_trainstd", "lab_shipstd"}) {
            assertEquals("暂未设置标准", ScreenRun.control(out, label).getString("text"));
        }
        assertEquals(Boolean.FALSE, ScreenRun.model(out).getBoolean("highseasontripstd"));
    }
}
