/*
 * Runs ErTripReimburseBillTripEntryFormPlugin on its scenario file and checks the converted
 * amounts, the trip and bill totals, and the total label. The scenario has a single trip with two
 * expense rows.
 */
package kd.fi.er.formplugin.web;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

public class ErTripReimburseBillTripEntryFormPluginTest {

    /** Two expenses' original amounts are converted at their rates, and the trip and bill totals and labels follow. */
    @Test
    public void originalAmountsConvertAndTotalsFollow() {
        JSONObject out = ScreenRun.runFile(ErTripReimburseBillTripEntryFormPlugin.class);
        JSONObject model = ScreenRun.model(out);
        JSONObject trip = model.getJSONArray("tripentry").getJSONObject(0);
        // An original amount of 100 that becomes 700 means a rate of 7 for this row.
        assertEquals(700, trip.getJSONArray("entryentity").getJSONObject(0).getIntValue("entryamount"));
        assertEquals(100, trip.getJSONArray("entryentity").getJSONObject(0).getIntValue("orientryappamount"));
        assertEquals(350, trip.getJSONArray("entryentity").getJSONObject(1).getIntValue("entryamount"));
        // 700 + 350 = 1050. With one trip, the bill amount on the next line equals the trip
        // amount.
        assertEquals(1050, trip.getIntValue("tripamount"));
        assertEquals(1050, model.getIntValue("amount"));
        // The label shows the yuan sign, a thousands separator and two decimals.
        assertEquals("¥1,050.00", ScreenRun.control(out, "totalamountlab").getString("text"));
    }
}
