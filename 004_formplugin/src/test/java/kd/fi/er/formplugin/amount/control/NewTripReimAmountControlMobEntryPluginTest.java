package kd.fi.er.formplugin.amount.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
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

    /**
     * A trip detail opened on mobile shows its traveler's balance of the month: Li's May quota of 800 less the 250 an
     * audited bill reimbursed in May; his bill of April and a draft of May take nothing.
     */
    @Test
    public void detailShowsTheTravelersBalanceOfTheMonth() {
        JSONObject out = ScreenRun.runFile(NewTripReimAmountControlMobEntryPlugin.class);
        assertEquals("¥550.00", ScreenRun.model(out).getJSONArray("entryentity").getJSONObject(0).getString("travelbalanceamount"));
    }

    /** A detail edited under the second trip row shows its traveler's balance on that row, not under the first. */
    @Test
    public void editUnderTheSecondTripRowShowsItsBalanceThere() {
        JSONObject in = ScreenRun.input(NewTripReimAmountControlMobEntryPlugin.class);
        in.getJSONObject("bill").put("values", JSON.parseObject("{id:90,billstatus:'A',company:{'@ref':'bos_org',id:7},"
                + "currency:{'@ref':'bd_currency',id:1},tripentry:[{entryentity:[{}]},{entryentity:[{entrycurrency:{'@ref':'bd_currency',id:1},"
                + "travelhappendate:'2024-05-03',trip2travelers:[{fbasedataid:{'@ref':'bos_user',id:6},fbasedataid_id:6}]}]}]}"));
        in.put("events", JSON.parseArray("[{type:'setValue',field:'travelexpenseitem',value:{'@ref':'er_tripexpenseitem',id:9},row:0,parentRow:1}]"));
        JSONObject out = ScreenRun.run(NewTripReimAmountControlMobEntryPlugin.class, in.toJSONString());
        assertEquals("¥550.00", ScreenRun.model(out).getJSONArray("tripentry").getJSONObject(1).getJSONArray("entryentity")
                .getJSONObject(0).getString("travelbalanceamount"));
    }
}
