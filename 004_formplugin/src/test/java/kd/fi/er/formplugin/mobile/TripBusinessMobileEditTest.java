/*
 * Tests two buttons on the mobile travel business page. The Meituan phone button opens the
 * customer service page, and the DiDi button without a token shows a login failure.
 */
package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class TripBusinessMobileEditTest {

    /** The new Meituan phone button opens the customer-service page for Meituan. */
    @Test
    public void phoneButtonOpensTheSuppliersServicePage() {
        // The phone button needs no store, and the supplier is passed to the opened page as
        // indexservice 'meituan'.
        JSONObject out = ScreenRun.run(TripBusinessMobileEdit.class, "{user:{id:2}, bill:{entity:'er_tripbusiness_mob', kind:'mobile'},"
                + " events:[{type:'click', key:'mttel'}]}");
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_customer_service_tel", opened.getString("formId"));
        assertEquals("meituan", opened.getJSONObject("customParams").getString("indexservice"));
    }

    /** Without a DiDi token the DiDi button tells that the login failed, and opens no page. */
    @Test
    public void didiButtonWithoutTokenShowsTheFailureAndOpensNoPage() {
        // User 2 and an enabled DIDI supplier exist, but no token is supplied, so the login is
        // expected to fail.
        JSONObject out = ScreenRun.run(TripBusinessMobileEdit.class, "{user:{id:2}, store:{bos_user:[{id:2,number:'E2',phone:'13800000000'}],"
                + " er_biz_info:[{id:5,number:'DIDI',name:'滴滴',enable:'1'}]}, bill:{entity:'er_tripbusiness_mob', kind:'mobile'},"
                + " events:[{type:'click', key:'didi_home'}]}");
        // An empty urls list shows that no page was opened by URL.
        assertEquals("[]", out.getJSONObject("view").getJSONArray("urls").toJSONString());
        assertTrue(ScreenRun.shown(out), ScreenRun.shown(out).contains("登录滴滴企业版页面失败"));
    }
}
