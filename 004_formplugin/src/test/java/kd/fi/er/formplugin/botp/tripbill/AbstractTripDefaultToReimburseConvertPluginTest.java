/*
 * Runs the trip-to-reimbursement conversion through Runner on one trip request with one trip, and
 * reads the expense details created on the pushed target.
 */
package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;

public class AbstractTripDefaultToReimburseConvertPluginTest {

    /** A pushed trip gets one detail per default trip expense item, with the trip's dates and its lodging days. */
    @Test
    public void tripGetsTheDefaultExpenseItems() {
        // Item 51 is enabled and default, item 52 is enabled but not default, both with attribute
        // '0'; the trip spans three calendar days and has empty vehicles.
        JSONObject out = Runner.run(AbstractTripDefaultToReimburseConvertPlugin.class.getName(), JSON.parseObject("{store:{bos_org:[{id:1}],"
                + " er_tripexpenseitem:[{id:51,number:'01',enable:true,isdefault:true,attribute:'0'},{id:52,number:'02',enable:true,isdefault:false,attribute:'0'}],"
                + " er_tripreqbill:[{id:1,billno:'T1',company:{'@ref':'bos_org',id:1},tripentry:[{id:11,vehicles:'',startdate:'2024-03-01',enddate:'2024-03-03'}]}]},"
                + " convert:{source:'er_tripreqbill', target:'er_tripreimbursebill', bills:[1],"
                + " fields:{company:'company', 'tripentry.startdate':'tripentry.startdate', 'tripentry.enddate':'tripentry.enddate'}}}"));
        JSONArray details = out.getJSONObject("returned").getJSONArray("targets").getJSONObject(0)
                .getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity");
        // Only the default item 51 gives a detail, so the non-default item 52 is skipped.
        assertEquals(1, details.size());
        JSONObject d = details.getJSONObject(0);
        assertEquals(51L, d.getJSONObject("expenseitem").getLongValue("id"));
        // Three calendar days give two lodging days, the end date minus the start date.
        assertEquals(2, d.getIntValue("caldaycount"));
        // The detail's start date is the trip's start date with a midnight time part.
        assertEquals("2024-03-01 00:00:00", d.getString("trip2startdate"));
        assertEquals("1", d.getString("settlementtype"));
    }
}
