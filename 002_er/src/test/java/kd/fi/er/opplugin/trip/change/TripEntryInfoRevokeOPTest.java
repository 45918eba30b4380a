/*
 * Runs the trip revoke operation through the stub runner over four stored requests, then checks
 * the per-bill outcome and the store changes. Requests 1 and 2 are changed non-loan requests whose
 * history holds amounts 600 and 300. Request 3 has no change and request 4 is a loan, so both are
 * refused and left unchanged.
 */
package kd.fi.er.opplugin.trip.change;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.testsupport.Batch;

public class TripEntryInfoRevokeOPTest {

    /** Each changed, unreimbursed request of the batch gets the trips of its latest change back and is audited again. */
    @Test
    public void revokeRestoresTheTripsOfEachRequestsLatestChange() {
        // Format arguments are the id, loan flag, change flag, id again and history amount; %1$d
        // reuses the id for the bill number, %d1 appends a literal 1 so bill 1's trip is 11, and
        // %4$d1 makes the history row point at that same trip.
        String request = "{id:%d, billno:'T%1$d', isloan:%s, ischange:%s, reimbursetime:0, amount:900, tripentry:[{id:%d1, tripamount:900, tripaccappamount:900}],"
                + " tripchangehistoryentry:[{srcentryid:%4$d1, changetime:'2026-12-10 10:00', historyamount:%d, historyappamount:%5$d}]}";
        JSONObject out = Runner.run(TripEntryInfoRevokeOP.class.getName(), JSON.parseObject("{store:{er_tripreqbill:["
                + String.format(request, 1, false, true, 1, 600) + "," + String.format(request, 2, false, true, 2, 300) + ","
                + String.format(request, 3, false, false, 3, 100) + "," + String.format(request, 4, true, true, 4, 100) + "]},"
                + " operation:{entity:'er_tripreqbill', key:'triprevoke', type:'donothing', bills:[1,2,3,4]}}"));
        // Batch.outcome lists each refused bill's message prefixed by its id, followed by the ids
        // that passed.
        assertEquals(Arrays.asList("3: 出差申请单没有行程变更，不能撤销。", "4: 出差借款单不能撤销行程变更。", "passed: [1,2]"), Batch.outcome(out));
        JSONArray changed = out.getJSONObject("storeChanges").getJSONObject("er_tripreqbill").getJSONArray("changed");
        assertEquals(2, changed.size());
        for (int i = 0; i < 2; i++) {
            JSONObject fields = changed.getJSONObject(i).getJSONObject("fields");
            // The loop expects the changed rows in bill order: bill 1 is restored to 600 and bill
            // 2 to 300, in the header amount and the trip amount alike, with the history emptied
            // and status back to "E".
            int restored = i == 0 ? 600 : 300;
            assertEquals(restored, fields.getJSONObject("amount").getIntValue("new"));
            assertEquals(restored, fields.getJSONObject("tripentry").getJSONArray("new").getJSONObject(0).getIntValue("tripamount"));
            assertEquals(0, fields.getJSONObject("tripchangehistoryentry").getJSONArray("new").size());
            assertEquals("E", fields.getJSONObject("billstatus").getString("new"));
        }
    }
}
