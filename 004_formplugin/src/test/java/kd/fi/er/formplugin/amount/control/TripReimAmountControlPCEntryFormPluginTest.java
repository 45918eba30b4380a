package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripReimAmountControlPCEntryFormPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /**
     * A trip row of a trip reimbursement: a per-person quota item limits the traveler picker to one person, and
     * without a company on the bill the balance shows "--".
     */
    @Test
    public void personalQuotaItemPicksOneTraveler() {
        JSONObject out = ScreenRun.run(TripReimAmountControlPCEntryFormPlugin.class, "{store:{er_expenseitemedit:[{id:4,name:'Hotel',isreimburseamountctl:'1'}]},"
                + "bill:{entity:'er_tripentryedit', values:{tripexpenseitem:{'@ref':'er_expenseitemedit',id:4}, tripbalanceamount:''},"
                + "parent:{entity:'er_tripreimbursebill', values:{billstatus:'A'}}}, events:[{type:'f7', field:'travelers'}]}");
        assertFalse(ScreenRun.opened(out).getJSONObject(0).getBooleanValue("multiSelect"));
        assertEquals("--", ScreenRun.model(out).getString("tripbalanceamount"));
    }
}
