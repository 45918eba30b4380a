package kd.fi.er.formplugin.amount.trip.control;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

/** Also runs the shared new-data and bind steps of AbstractTripStandControlFormPlugin. */
public class TripStandControlFormPluginTest {

    /**
     * A new bill takes the business item named by its opener and records that the company has no trip standard on; a
     * trip's changed end date gives its days and every detail row of the trip its standard day count.
     */
    @Test
    public void changedTripDatesGiveTheRowsTheirDayCounts() {
        JSONObject model = ScreenRun.model(ScreenRun.runFile(TripStandControlFormPlugin.class));
        assertEquals(62L, model.getJSONObject("bizitem").getLongValue("id"));
        assertEquals(Boolean.FALSE, model.get("isopentripstd"));
        JSONObject trip = model.getJSONArray("tripentry").getJSONObject(0);
        assertEquals(3, trip.getIntValue("tripday"));
        JSONArray rows = trip.getJSONArray("entryentity");
        assertEquals(3, rows.getJSONObject(0).getIntValue("caldaycount"));
        assertEquals(3, rows.getJSONObject(1).getIntValue("caldaycount"));
    }
}
