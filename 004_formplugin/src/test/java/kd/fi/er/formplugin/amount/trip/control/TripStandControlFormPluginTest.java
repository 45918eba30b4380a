package kd.fi.er.formplugin.amount.trip.control;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.ScreenRun;

/** Also runs the shared new-data and bind steps of AbstractTripStandControlFormPlugin. */
public class TripStandControlFormPluginTest {

    /**
     * A new bill, with its applier's defaults, takes the business item named by its opener; a trip's changed end date
     * gives its days and each detail row of the trip its day count (an allowance counts the last day too), and an item
     * changed on the other trip gives that row its own.
     */
    @Test
    public void changedTripDatesGiveTheRowsTheirDayCounts() {
        JSONObject model = ScreenRun.model(ScreenRun.runFile(TripStandControlFormPlugin.class));
        assertEquals(200L, model.getJSONObject("company").getLongValue("id"));
        assertEquals(62L, model.getJSONObject("bizitem").getLongValue("id"));
        JSONObject trip = model.getJSONArray("tripentry").getJSONObject(0);
        assertEquals(3, trip.getIntValue("tripday"));
        JSONArray rows = trip.getJSONArray("entryentity");
        assertEquals(4, rows.getJSONObject(0).getIntValue("caldaycount"));
        assertEquals(3, rows.getJSONObject(1).getIntValue("caldaycount"));
        assertEquals(2, model.getJSONArray("tripentry").getJSONObject(1).getJSONArray("entryentity").getJSONObject(0).getIntValue("caldaycount"));
    }

    /** A changed end date of the second trip, with the first trip focused, gives the second trip's rows their day counts. */
    @Test
    public void changedDatesOfAnUnfocusedTripCountItsDays() {
        JSONObject in = ScreenRun.input(TripStandControlFormPlugin.class);
        in.put("events", JSONArray.parseArray("[{type:'setValue',field:'enddate',value:'2026-11-12',row:1}]"));
        JSONObject model = ScreenRun.model(ScreenRun.run(TripStandControlFormPlugin.class, in.toJSONString()));
        assertEquals(3, model.getJSONArray("tripentry").getJSONObject(1).getJSONArray("entryentity").getJSONObject(0).getIntValue("caldaycount"));
    }

    /** A hotel row of a trip from 11-02 to 11-05, in a trip area whose peak starts 11-03, counts the nights of 11-03 and 11-04 as peak days. */
    @Test
    public void aTripStartingTheDayBeforeThePeakCountsOnlyItsPeakNights() {
        assertEquals(2, peakDaysOfTheFirstHotelRow("11", "3", "11", "30", null));
    }

    /** A hotel row of a trip from 12-30 to 01-03, in a trip area whose peak runs to 12-31, counts the nights of 12-30 and 12-31. */
    @Test
    public void aTripOverNewYearCountsItsPeakNightOfTheLastDecember() {
        assertEquals(2, peakDaysOfTheFirstHotelRow("12", "1", "12", "31", "[{type:'setValue',field:'enddate',value:'2027-01-03',row:0}]"));
    }

    /** The peak day count of the first trip's hotel row, in a trip area with the given peak window; the events replace the file's when given. */
    private static int peakDaysOfTheFirstHotelRow(String startMonth, String startDay, String endMonth, String endDay, String events) {
        JSONObject in = ScreenRun.input(TripStandControlFormPlugin.class);
        in.getJSONArray("appParams").getJSONObject(0).getJSONObject("values").put("highseasontripstd", "1");
        in.getJSONObject("store").put("er_triparea", JSONArray.parseArray(String.format(
                "[{id:81,dateentry:[{id:811,startmonth:'%s',startday:'%s',endmonth:'%s',endday:'%s'}]}]", startMonth, startDay, endMonth, endDay)));
        JSONObject trip = in.getJSONObject("bill").getJSONObject("values").getJSONArray("tripentry").getJSONObject(0);
        trip.put("tripentryarea", JSONObject.parseObject("{'@ref':'er_triparea',id:81}"));
        if (events != null) {
            trip.put("startdate", "2026-12-30");
            in.put("events", JSONArray.parseArray(events));
        }
        JSONObject model = ScreenRun.model(ScreenRun.run(TripStandControlFormPlugin.class, in.toJSONString()));
        return model.getJSONArray("tripentry").getJSONObject(0).getJSONArray("entryentity").getJSONObject(1).getIntValue("highseasondaycount");
    }
}
