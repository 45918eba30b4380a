package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class NewTripReimAmountControlMobEntryPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** An expense item under per-person quota control lets the traveler picker take only one person. */
    @Test
    public void personalQuotaItemPicksOneTraveler() {
        JSONObject out = ScreenRun.run(NewTripReimAmountControlMobEntryPlugin.class, "{store:{er_expenseitemedit:[{id:4,name:'Hotel',isreimburseamountctl:'1'}]},"
                + "bill:{entity:'er_tripreimbursebill', values:{entryentity:[{travelexpenseitem:{'@ref':'er_expenseitemedit',id:4}}]}},"
                + "events:[{type:'f7', field:'trip2travelers', row:0}]}");
        assertFalse(ScreenRun.opened(out).getJSONObject(0).getBooleanValue("multiSelect"));
    }
}
