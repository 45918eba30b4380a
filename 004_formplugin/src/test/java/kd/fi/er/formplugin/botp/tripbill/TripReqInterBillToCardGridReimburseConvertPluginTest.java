package kd.fi.er.formplugin.botp.tripbill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class TripReqInterBillToCardGridReimburseConvertPluginTest {

    /**
     * Two international trip requests pushed to card-grid reimbursements: each target trip gets the company's default
     * lodging row, its write-off row the request's route, dates and travelers, and the bill its multi-way setting.
     */
    @Test
    public void eachRequestBecomesAReimbursementWithItsTripAndWriteOff() {
        JSONArray targets = ScreenRun.runFile(TripReqInterBillToCardGridReimburseConvertPlugin.class).getJSONObject("returned").getJSONArray("targets");
        assertEquals(2, targets.size());
        JSONObject first = targets.getJSONObject(0);
        JSONObject row = first.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity").getJSONObject(0);
        assertEquals(51L, row.getJSONObject("expenseitem").getLongValue("id"));
        assertEquals(4, row.getIntValue("caldaycount"));
        JSONObject writeOff = first.getJSONArray("writeoffapply").getJSONObject(0);
        assertEquals("IR-001 502 2", writeOff.getString("applybillno") + " " + writeOff.getJSONObject("applytocity").getString("id") + " "
                + writeOff.getJSONArray("applytravelers").size());
        assertFalse(first.getBooleanValue("ismulwayto"));
        assertEquals(503L, targets.getJSONObject(1).getJSONArray("tripentry").getJSONObject(0).getJSONObject("to").getLongValue("id"));
    }
}
