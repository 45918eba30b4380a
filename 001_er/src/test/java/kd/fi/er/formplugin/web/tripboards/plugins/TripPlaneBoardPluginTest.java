/*
 * Runs the plane board on its resource input through BoardRun.run, which already fails on any
 * runner error. assertDrawn then requires every progress bar stopped, the plane query button
 * enabled again and five panels drawn. The remaining lines check single figures from the drawn
 * charts and lists.
 */
package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The plane board: the query over the period draws every plane panel from the company's monthly plane summary and
 * gives the query button back.
 */
public class TripPlaneBoardPluginTest {

    @Test
    public void theQueryDrawsThePeriodsPlaneFigures() {
        JSONObject out = BoardRun.run(TripPlaneBoardPlugin.class);
        BoardRun.assertDrawn(out, "querytripplanedata", "p_expense_bar", "p_amount_line", "p_takeofftime_line", "p_popularair_custom", "p_fullticket_custom");
        // Only the series' last point is checked; the earlier months are not.
        JSONArray amounts = BoardRun.drawn(out, "p_amount_line").getJSONArray("series").getJSONObject(0).getJSONArray("data");
        assertEquals(2500, amounts.getDoubleValue(amounts.size() - 1), 0.001);
        JSONObject takeOff = BoardRun.drawn(out, "p_takeofftime_line");
        // The axis holds exactly two slots, each with one flight, so each label pairs with its
        // count by position.
        assertEquals("[\"08:00 - 12:00\",\"16:00 - 20:00\"]", takeOff.getJSONObject("xAxis").getJSONArray("data").toJSONString());
        assertEquals("[1,1]", takeOff.getJSONArray("series").getJSONObject(0).getJSONArray("data").toJSONString());
        // This panel is not in the assertDrawn list, but drawn itself fails when no data reached
        // the control.
        assertEquals(70, BoardRun.drawn(out, "p_averagediscount_line").getJSONArray("series").getJSONObject(0).getJSONArray("data").getDoubleValue(0), 0.001);
        // The top row of the popular airline list has two orders.
        assertEquals(2, BoardRun.drawn(out, "p_popularair_custom").getJSONArray("others").getJSONObject(0).getIntValue("orders"));
    }
}
