package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The hotel board opened from the finance board with its period (date params): it queries on opening, and the query
 * over the period draws every hotel panel from the company's monthly hotel summary and gives the query button back.
 */
public class TripHotelBoardPluginTest {

    @Test
    public void theQueryDrawsThePeriodsHotelFigures() {
        JSONObject out = BoardRun.run(TripHotelBoardPlugin.class);
        assertEquals("[]", out.getJSONObject("view").getJSONArray("shown").toJSONString());
        assertEquals("2026-11-01 00:00:00", out.getJSONObject("model").getString("dataperiod_startdate"));
        BoardRun.assertDrawn(out, "querytriphoteldata", "h_expense_bar", "h_trend_line", "h_popularcity_custom", "h_popularhotel_custom", "h_duplicate_custom");
        JSONArray trend = BoardRun.drawn(out, "h_trend_line").getJSONArray("series").getJSONObject(0).getJSONArray("data");
        assertEquals(1130, trend.getDoubleValue(trend.size() - 1), 0.001);
        JSONArray cities = BoardRun.drawn(out, "h_popularcity_custom").getJSONArray("others");
        assertEquals("Beijing 680.00", cities.getJSONObject(0).getString("cityName") + " " + cities.getJSONObject(0).getString("totalAmount"));
        assertEquals("Shanghai 450.00", cities.getJSONObject(1).getString("cityName") + " " + cities.getJSONObject(1).getString("totalAmount"));
        JSONArray hotels = BoardRun.drawn(out, "h_popularhotel_custom").getJSONArray("others");
        assertEquals("Jade Hotel", hotels.getJSONObject(0).getString("hotelName"));
        assertEquals("Bund Inn", hotels.getJSONObject(1).getString("hotelName"));
    }
}
