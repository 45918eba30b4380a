package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class NewTripReimAmountControlPCFormPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * On a bill whose company controls personal quotas on trip bills, travelers of a detail whose expense item is under
     * quota control by person are picked one at a time, and the balance column shows.
     */
    @Test
    public void quotaControlledItemTakesOneTraveler() {
        JSONObject out = ScreenRun.runFile(NewTripReimAmountControlPCFormPlugin.class);
        assertFalse(ScreenRun.opened(out).getJSONObject(0).getBooleanValue("multiSelect"));
        assertEquals("2", out.getJSONObject("view").getJSONObject("pageCache").getString("empCltBill"));
        assertTrue(ScreenRun.visible(out).getBooleanValue("travelbalanceamount"));
    }
}
