package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.runner.Runner;
import kd.fi.er.business.trip.task.tripboards.OrderSummaryTask;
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

    /**
     * Split by department, the overall expense panel ranks the root's departments of the org tree that the order summary
     * task built in the distributed cache, which the board's run is handed.
     */
    @Test
    public void theDepartmentPanelRanksTheDepartmentsOfTheTasksOrgTree() throws IOException {
        JSONObject in;
        try (InputStream file = getClass().getResourceAsStream("/runs/TripFinanceBoardPlugin.dept.json")) {
            in = JSON.parseObject(new String(IOUtils.toByteArray(file), StandardCharsets.UTF_8));
        }
        JSONObject task = Runner.run(OrderSummaryTask.class.getName(), new JSONObject().fluentPut("store", in.get("store")));
        assertNotNull(task.toJSONString(), task.get("distributedCache"));
        in.put("distributedCache", task.get("distributedCache"));
        JSONObject out = Runner.run(TripFinanceBoardPlugin.class.getName(), in);
        assertNull(out.toJSONString(), out.get("error"));
        JSONObject bar = BoardRun.drawn(out, "all_expense_bar");
        assertEquals("[\"Operations\",\"Finance\"]", bar.getJSONObject("yAxis").getJSONArray("data").toJSONString());
        assertEquals("[335.5,118]", bar.getJSONArray("series").getJSONObject(0).getJSONArray("data").toJSONString());
    }
}
