/*
 * Runs the vehicle board on its resource input through BoardRun.run. It requires every progress
 * bar stopped, the vehicle query button enabled again and four panels drawn. It then checks the
 * distance spread, the last monthly amount and the distance ranking against the two vehicle orders
 * in that input.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The vehicle board: the query over the period draws every vehicle panel from the company's monthly vehicle summary
 * and gives the query button back.
 */
public class TripVehicleBoardPluginTest {

    @Test
    public void theQueryDrawsThePeriodsVehicleFigures() {
        JSONObject out = BoardRun.run(TripVehicleBoardPlugin.class);
        BoardRun.assertDrawn(out, "querytripvehicledata", "v_distance_spread_bar", "v_monthly_amount_line", "v_duplicate_custom", "v_distance_rank_custom");
        JSONObject spread = BoardRun.drawn(out, "v_distance_spread_bar");
        // The two ranked distances land in these buckets: 9.8 falls in "5-10" and 23.5 in "20-25",
        // one order each, and the buckets between them do not appear on the axis.
        assertEquals("[\"5-10\",\"20-25\"]", spread.getJSONObject("xAxis").getJSONArray("data").toJSONString());
        assertEquals("[1,1]", spread.getJSONArray("series").getJSONObject(0).getJSONArray("data").toJSONString());
        JSONArray monthly = BoardRun.drawn(out, "v_monthly_amount_line").getJSONArray("series").getJSONObject(0).getJSONArray("data");
        assertEquals(128, monthly.getDoubleValue(monthly.size() - 1), 0.001);
        // The ranking runs from the longest distance down, so VH-4001 at 23.5 comes before VH-4002
        // at 9.8.
        JSONArray rank = BoardRun.drawn(out, "v_distance_rank_custom").getJSONArray("others");
        assertEquals("VH-4001 Ma Rui", rank.getJSONObject(0).getString("orderNum") + " " + rank.getJSONObject(0).getString("userName"));
        assertEquals(23.5, rank.getJSONObject(0).getDoubleValue("distance"), 0.001);
        assertEquals("VH-4002", rank.getJSONObject(1).getString("orderNum"));
        assertEquals(9.8, rank.getJSONObject(1).getDoubleValue("distance"), 0.001);
    }
}
