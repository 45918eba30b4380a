/*
 * Runs the trip card mobile plugin with a parent reimbursement that holds two trips, and checks
 * that the card's entry grid and its index labels follow the trip chosen in customParams.
 */
package kd.fi.er.formplugin.bill;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.fi.er.formplugin.ScreenRun;

public class TripreimburseTripCardMobPluginTest {

    @Before
    public void freshTypes() {
        EntityMetadataCache.clear();
    }

    /** The card of the second trip shows that trip's expense rows and numbers itself "2" of "2". */
    @Test
    public void cardShowsItsTripsExpenses() {
        // tripIndex '1' counts from zero, so it picks the second trip with rows of 2.00 and 3.00,
        // and the first trip's single 1.00 row must not appear.
        JSONObject out = ScreenRun.run(TripreimburseTripCardMobPlugin.class, "{store:{er_expenseitemedit:[{id:4,name:'Hotel',expenseitemiconmob:''}]},"
                + "bill:{entity:'er_tripreimburse_tripcard', customParams:{tripIndex:'1', fromBill:'er_tripreimbursebill'},"
                + "parent:{entity:'er_tripreimbursebill', values:{tripentry:["
                + "{entryentity:[{expenseitem:{'@ref':'er_expenseitemedit',id:4}, tripamount:1.00}]},"
                + "{entryentity:[{expenseitem:{'@ref':'er_expenseitemedit',id:4}, tripamount:2.00},"
                + "{expenseitem:{'@ref':'er_expenseitemedit',id:4}, tripamount:3.00}]}]}}}}");
        JSONArray rows = ScreenRun.model(out).getJSONArray("entryentity");
        assertEquals(2, rows.size());
        // getIntValue turns 3.00 into 3.
        assertEquals(3, rows.getJSONObject(1).getIntValue("tripamount"));
        // Index 1 is shown as '2' counting from one, and tripcount is the parent's two trips.
        assertEquals("2", ScreenRun.control(out, "tripindex").getString("text"));
        assertEquals("2", ScreenRun.control(out, "tripcount").getString("text"));
    }
}
