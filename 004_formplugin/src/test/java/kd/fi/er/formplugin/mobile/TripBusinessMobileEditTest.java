package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class TripBusinessMobileEditTest {

    /** The new Meituan phone button opens the customer-service page for Meituan. */
    @Test
    public void phoneButtonOpensTheSuppliersServicePage() {
        JSONObject out = ScreenRun.run(TripBusinessMobileEdit.class, "{user:{id:2}, bill:{entity:'er_tripbusiness_mob', kind:'mobile'},"
                + " events:[{type:'click', key:'mttel'}]}");
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_customer_service_tel", opened.getString("formId"));
        assertEquals("meituan", opened.getJSONObject("customParams").getString("indexservice"));
    }
}
