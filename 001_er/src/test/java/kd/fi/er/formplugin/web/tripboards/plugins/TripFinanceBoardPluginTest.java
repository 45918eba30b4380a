package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The finance board: the query runs its panels one after another (plane, hotel, train, vehicle, spread, rank, map,
 * year on year) on the company's monthly summaries; each finished panel replaces its progress bar, and the last gives
 * the query button back. The list box switches the overview to the popular routes.
 */
public class TripFinanceBoardPluginTest {

    @Test
    public void theQueryDrawsTheMonthsFiguresAndGivesTheButtonBack() {
        JSONObject out = BoardRun.run(TripFinanceBoardPlugin.class);
        BoardRun.assertDrawn(out, "querydata", "all_expense_bar", "expense_pre_anlybar", "trip_expense_custom", "vehicle_expense_custom");
        JSONObject expense = BoardRun.drawn(out, "trip_expense_custom");
        assertEquals("4,535.50", expense.getString("centerText"));
        JSONArray series = expense.getJSONArray("seriesData");
        double[] byKind = {2500, 1130, 128, 777.5};
        for (int i = 0; i < byKind.length; i++) {
            assertEquals(byKind[i], series.getJSONObject(i).getDoubleValue("value"), 0.001);
        }
        JSONObject vehicle = BoardRun.drawn(out, "vehicle_expense_custom");
        assertEquals("128.00", vehicle.getString("centerText"));
        assertEquals(2, vehicle.getIntValue("v_order_nums"));
        assertEquals("2", out.getJSONObject("view").getJSONObject("controls").getJSONObject("p_order_nums").getString("text"));
        JSONObject city = BoardRun.drawn(out, "customline").getJSONArray("mapData").getJSONObject(0);
        assertEquals("Beijing", city.getString("city"));
        assertEquals(1580, city.getDoubleValue("amount"), 0.001);
        JSONObject visible = out.getJSONObject("view").getJSONObject("visible");
        assertEquals(Boolean.TRUE, visible.get("yoy_anal_flex"));
        assertEquals(Boolean.FALSE, visible.get("yoy_flex_progressbar"));
        assertEquals(Boolean.TRUE, visible.get("customline"));
        assertEquals(Boolean.FALSE, visible.get("traveloverview"));
    }
}
