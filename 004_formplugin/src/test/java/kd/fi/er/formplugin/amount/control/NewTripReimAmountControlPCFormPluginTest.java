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
     * time, and the balance column shows.
     */
    @Test
    public void quotaControlledItemTakesOneTraveler() {
        JSONObject out = ScreenRun.runFile(NewTripReimAmountControlPCFormPlugin.class);
        JSONArray travelers = ScreenRun.model(out).getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity")
                .getJSONObject(0).getJSONArray("trip2travelers");
        assertEquals(1, travelers.size());
        assertEquals(5, travelers.getJSONObject(0).getJSONObject("fbasedataid").getIntValue("id"));
        assertEquals("tipNotification: 个人额度控制不支持“多出差人”场景，出差人已重置，请重新选择单个出差人。\n", ScreenRun.shown(out));
        assertFalse(ScreenRun.opened(out).getJSONObject(0).getBooleanValue("multiSelect"));
        assertEquals("2", out.getJSONObject("view").getJSONObject("pageCache").getString("empCltBill"));
        assertTrue(ScreenRun.visible(out).getBooleanValue("travelbalanceamount"));
    }
}
