package kd.fi.er.formplugin.mobile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ApprovalrecordTest {

    /** The record page opens the named bill's mobile form in its container and hides printing for a trip request. */
    @Test
    public void opensTheBillsMobileFormInTheContainer() {
        JSONObject out = ScreenRun.run(Approvalrecord.class,
                "{bill:{entity:'er_approvalrecord', customParams:{Status:2, billId:5, EntityName:'er_tripreqbill'}}}");
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_tripreqbill_mob", opened.getString("formId"));
        assertEquals(5L, opened.getLongValue("pkId"));
        assertEquals("InContainer", opened.getString("showType"));
        assertEquals("出差申请单", opened.getString("caption"));
        assertEquals("listChangeBillType", opened.getString("closeCallBack"));
        assertEquals(Boolean.FALSE, ScreenRun.visible(out).getBoolean("printsetting"));
    }
}
