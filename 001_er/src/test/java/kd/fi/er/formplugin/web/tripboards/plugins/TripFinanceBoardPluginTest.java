package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The finance board: the query runs its panels one after another (plane, hotel, train, vehicle, spread, rank, map,
 * year on year); each finished panel replaces its progress bar, and the last gives the query button back. The list
 * box switches the overview to the popular routes.
 */
public class TripFinanceBoardPluginTest {

    @Test
    public void theQueryRunsEveryPanelAndGivesTheButtonBack() {
        JSONObject out = BoardRun.run(TripFinanceBoardPlugin.class);
        BoardRun.assertDrawn(out, "querydata", "all_expense_bar", "expense_pre_anlybar", "trip_expense_custom", "vehicle_expense_custom");
        JSONObject visible = out.getJSONObject("view").getJSONObject("visible");
        assertEquals(Boolean.TRUE, visible.get("yoy_anal_flex"));
        assertEquals(Boolean.FALSE, visible.get("yoy_flex_progressbar"));
        assertEquals(Boolean.TRUE, visible.get("customline"));
        assertEquals(Boolean.FALSE, visible.get("traveloverview"));
    }
}
