package kd.fi.er.formplugin.web.tripboards.plugins.mob;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/**
 * The boards on the phone: the finance query runs its panels and gives both query buttons back; the segmented
 * control switches the overview to the popular routes.
 */
public class TripFinanceBoardMobPluginTest {

    @Test
    public void theQueryRunsEveryPanelAndGivesBothButtonsBack() {
        JSONObject out = BoardRun.run(TripFinanceBoardMobPlugin.class);
        BoardRun.assertDrawn(out, "querydata", "all_expense_bar", "expense_pre_anlybar", "trip_expense_custom", "vehicle_expense_custom");
        JSONObject view = out.getJSONObject("view");
        // the user may view the finance board: its tab is shown
        assertEquals(Boolean.TRUE, view.getJSONObject("visible").get("mainboards"));
        assertEquals(Boolean.TRUE, view.getJSONObject("enable").get("queryorgdata"));
        assertEquals(Boolean.TRUE, view.getJSONObject("visible").get("customline"));
        assertEquals(Boolean.FALSE, view.getJSONObject("visible").get("traveloverview"));
    }
}
