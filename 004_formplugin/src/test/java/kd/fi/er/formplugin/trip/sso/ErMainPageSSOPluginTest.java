package kd.fi.er.formplugin.trip.sso;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ErMainPageSSOPluginTest {

    /** Without the trip licence, the order-sync button opens the licence notice instead of the sync form. */
    @Test
    public void unlicensedOrderSyncShowsTheLicenceNotice() {
        JSONObject out = ScreenRun.run(ErMainPageSSOPlugin.class, "{store:{er_biz_info:[{id:1,number:'XIECHENG',enable:'1'}]},"
                + " bill:{entity:'er_mainpage'}, events:[{type:'click', key:'refreshorderbill'}]}");
        JSONArray opened = ScreenRun.opened(out);
        assertEquals(1, opened.size());
        assertEquals("bos_licensenotice", opened.getJSONObject(0).getString("formId"));
    }
}
