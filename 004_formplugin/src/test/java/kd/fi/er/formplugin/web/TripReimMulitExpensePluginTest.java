/*
 * Tests that TripReimMulitExpensePlugin copies the header expense item down into every trip row
 * and each expense row beneath it. One setValue on the header is the only event. The model is then
 * read back.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripReimMulitExpensePluginTest {

    /**
     * Clears the cached entity metadata before each test, so the scenario builds its types fresh.
     */
    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** The header expense item goes into every trip row and every expense row under it. */
    @Test
    public void headerExpenseItemFillsAllRows() {
        // Every item field starts as a reference with no id, while the store holds item 4. The
        // event sets the header to 4.
        JSONObject out = ScreenRun.run(TripReimMulitExpensePlugin.class, "{store:{er_expenseitemedit:[{id:4,name:'Hotel'}]},"
                + "bill:{entity:'er_tripreimbursebill', values:{headexpenseitem:{'@ref':'er_expenseitemedit'},"
                + "tripentry:[{tripexpenseitem:{'@ref':'er_expenseitemedit'}, entryentity:[{travelexpenseitem:{'@ref':'er_expenseitemedit'}},"
                + "{travelexpenseitem:{'@ref':'er_expenseitemedit'}}]}]}}, events:[{type:'setValue', field:'headexpenseitem', value:4}]}");
        JSONObject trip = ScreenRun.model(out).getJSONArray("tripentry").getJSONObject(0);
        // The trip row's item goes from empty to 4.
        assertEquals(4L, trip.getJSONObject("tripexpenseitem").getLongValue("id"));
        JSONArray rows = trip.getJSONArray("entryentity");
        // Both expense rows are checked, so a copy that reached only the first row would fail.
        assertEquals(4L, rows.getJSONObject(0).getJSONObject("travelexpenseitem").getLongValue("id"));
        assertEquals(4L, rows.getJSONObject(1).getJSONObject("travelexpenseitem").getLongValue("id"));
    }
}
