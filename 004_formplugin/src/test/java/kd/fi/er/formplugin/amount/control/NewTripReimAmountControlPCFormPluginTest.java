package kd.fi.er.formplugin.amount.control;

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

    private static boolean travelersMultiSelect(String amountCtl) {
        JSONObject out = ScreenRun.run(NewTripReimAmountControlPCFormPlugin.class, "{store:{er_tripexpenseitem:["
                + "{id:9, isreimburseamountctl:'" + amountCtl + "'}]},"
                + "bill:{entity:'er_tripreimbursebill', values:{tripentry:[{entryentity:[{travelexpenseitem:{'@ref':'er_tripexpenseitem', id:9}}]}]},"
                + "controls:{trip2travelers:'MulBasedataEdit'}},"
                + "events:[{type:'f7', field:'trip2travelers', row:0}]}");
        return ScreenRun.opened(out).getJSONObject(0).getBooleanValue("multiSelect");
    }

    /** Travelers of a detail whose expense item is under quota control by person are picked one at a time. */
    @Test
    public void quotaControlledItemTakesOneTraveler() {
        assertFalse(travelersMultiSelect("1"));
        assertTrue(travelersMultiSelect("0"));
    }
}
