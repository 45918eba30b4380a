/*
 * Runs the mobile loan bill container, whose custom parameters name the bill to show, and checks
 * the embedded form and the approval record's key.
 */
package kd.fi.er.formplugin.daily.mobile.loan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ERDailyloanMobileBillTabapPluginTest {

    /** The container embeds the named loan bill in "tabbill" and keys its approval record by the bill id. */
    @Test
    public void embedsTheBillAndItsApprovalRecord() {
        // Status and billId arrive as custom parameters, and hiddenmtoolbarap is the string
        // 'true'.
        JSONObject out = ScreenRun.run(ERDailyloanMobileBillTabapPlugin.class, "{bill:{entity:'er_dlbill_tabap',"
                + " customParams:{FormId:'er_dailyloanbill_mob', Status:1, billId:7, hiddenmtoolbarap:'true'},"
                + " parent:{entity:'er_dailyloanbill', kind:'mobilebill'}}}");
        JSONObject opened = ScreenRun.opened(out).getJSONObject(0);
        assertEquals("er_dailyloanbill_mob", opened.getString("formId"));
        // billId 7 becomes the embedded form's pkId and, as the string '7', the approval record's
        // businessKey.
        assertEquals(7L, opened.getLongValue("pkId"));
        assertEquals("InContainer", opened.getString("showType"));
        // The toolbar flag is passed on unchanged to the embedded bill.
        assertEquals("true", opened.getJSONObject("customParams").getString("hiddenmtoolbarap"));
        assertEquals("7", ScreenRun.control(out, "approvalrecordap").getString("businessKey"));
    }
}
