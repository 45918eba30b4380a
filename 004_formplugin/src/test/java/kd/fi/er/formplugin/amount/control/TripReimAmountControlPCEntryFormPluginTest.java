package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripReimAmountControlPCEntryFormPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * A trip row of a trip reimbursement whose company controls personal quotas on trip bills: a per-person quota item
     * resets two travelers to the bill's applier, limits the traveler picker to one person and shows the traveler's balance.
     */
    @Test
    public void personalQuotaItemShowsTheTravelersBalance() {
        JSONObject out = ScreenRun.runFile(TripReimAmountControlPCEntryFormPlugin.class);
        JSONArray travelers = ScreenRun.model(out).getJSONArray("travelers");
        assertEquals(1, travelers.size());
        assertEquals(5L, travelers.getJSONObject(0).getJSONObject("fbasedataid").getLongValue("id"));
        assertTrue(ScreenRun.shown(out).contains("出差人已重置"));
        assertFalse(ScreenRun.opened(out).getJSONObject(0).getBooleanValue("multiSelect"));
        assertEquals("¥0.00", ScreenRun.model(out).getString("tripbalanceamount"));
    }
}
