package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The hotel board opened from the finance board with its period (date params): it queries on opening, and the query
 * over the period runs every hotel panel and gives the query button back.
 */
public class TripHotelBoardPluginTest {

    @Test
    public void theQueryDrawsEveryPanel() {
        JSONObject out = BoardRun.run(TripHotelBoardPlugin.class);
        assertEquals("[]", out.getJSONObject("view").getJSONArray("shown").toJSONString());
        assertEquals("2026-11-01 00:00:00", out.getJSONObject("model").getString("dataperiod_startdate"));
        BoardRun.assertDrawn(out, "querytriphoteldata", "h_expense_bar", "h_trend_line", "h_popularcity_custom", "h_popularhotel_custom", "h_duplicate_custom");
    }
}
