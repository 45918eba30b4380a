package kd.fi.er.formplugin.web.tripboards.plugins;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.fi.er.formplugin.web.tripboards.BoardRun;

/** The department manager's board: the query of the department runs every panel and gives the query button back. */
public class TripOrgBoardPluginTest {

    @Test
    public void theQueryDrawsEveryPanel() {
        JSONObject out = BoardRun.run(TripOrgBoardPlugin.class);
        BoardRun.assertDrawn(out, "querydata", "expense_pre_anlybar", "trip_expense_custom", "vehicle_expense_custom", "org_user_expense_custom", "org_notreim_custom");
        // The department's not reimbursed vehicle order (normal use) is listed.
        assertEquals("VH-4001", BoardRun.drawn(out, "org_notreim_custom").getJSONArray("others").getJSONObject(0).getString("orderNum"));
    }
}
