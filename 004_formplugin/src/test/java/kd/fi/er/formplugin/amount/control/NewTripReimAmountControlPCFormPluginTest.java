package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class NewTripReimAmountControlPCFormPluginTest {

    /**
     * On a bill whose company controls personal quotas on trip bills, a detail changed to an expense item under quota
     * control by person keeps only the applier of its two travelers, with a tip; travelers are then picked one at a
     * time, and each detail shows its traveler's balance of the month: the quota less what audited bills reimbursed.
     */
    @Test
    public void quotaControlledItemTakesOneTraveler() {
        JSONObject out = ScreenRun.runFile(NewTripReimAmountControlPCFormPlugin.class);
        JSONArray details = ScreenRun.model(out).getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        JSONArray travelers = details.getJSONObject(0).getJSONArray("trip2travelers");
        assertEquals(1, travelers.size());
        assertEquals(5, travelers.getJSONObject(0).getJSONObject("fbasedataid").getIntValue("id"));
        assertEquals("tipNotification: 个人额度控制不支持“多出差人”场景，出差人已重置，请重新选择单个出差人。\n", ScreenRun.shown(out));
        assertFalse(ScreenRun.opened(out).getJSONObject(0).getBooleanValue("multiSelect"));
        assertEquals("2", out.getJSONObject("view").getJSONObject("pageCache").getString("empCltBill"));
        assertTrue(ScreenRun.visible(out).getBooleanValue("travelbalanceamount"));
        // Wang: 1000 in May less 300 reimbursed in May; Li: 800, his 500 was reimbursed in April
        assertEquals("¥700.00", details.getJSONObject(0).getString("travelbalanceamount"));
        assertEquals("¥800.00", details.getJSONObject(1).getString("travelbalanceamount"));
        assertEquals("可用余额 ¥700.00", out.getJSONObject("view").getJSONObject("controls").getJSONObject("lab_headbalanceamount").getString("text"));
    }

    /** A detail whose quota-controlled expense item is cleared shows no balance again. */
    @Test
    public void clearedItemShowsNoBalance() {
        JSONObject in = ScreenRun.input(NewTripReimAmountControlPCFormPlugin.class);
        in.put("events", JSONArray.parseArray("[{type:'setValue',field:'travelexpenseitem',value:9,row:0,parentRow:0},"
                + "{type:'setValue',field:'travelexpenseitem',value:null,row:0,parentRow:0}]"));
        JSONObject out = ScreenRun.run(NewTripReimAmountControlPCFormPlugin.class, in.toJSONString());
        JSONArray details = ScreenRun.model(out).getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        assertEquals("--", details.getJSONObject(0).getString("travelbalanceamount"));
        assertEquals("¥800.00", details.getJSONObject(1).getString("travelbalanceamount"));
    }
}
